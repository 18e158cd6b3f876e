package it.lannora.gtsatsystem;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Holds one user-facing message. Type and action are plain strings compared by exact match, so any
 * unknown type falls through to the default branches below.
 */
public class Message {

	private String typeMessage;		// type of message: Error, Warning, Success, Info
	private String titleMessage;	// title
	private String bodyMessage;		// body
	private int timeMessage;		// time to show the notification
	private String messageAction;	// define the action with the message

	public static final String MESSAGE_TYPE_ERROR = "Error";
	public static final String MESSAGE_TYPE_WARNING = "Warning";
	public static final String MESSAGE_TYPE_SUCCESS = "Success";
	public static final String MESSAGE_TYPE_INFO = "Info";
	public static final String MESSAGE_TYPE_PROGRESS_BAR = "ProgressBar";
	public static final String MESSAGE_TYPE_NONE = "None";

	public static final String MESSAGE_ACTION_CLOSE = "Close";
	public static final String MESSAGE_ACTION_SHOW = "Show";
	public static final String MESSAGE_ACTION_HIDE = "Hide";

	public static final int MESSAGE_TIME_LONG = 5000; 	// msec
	public static final int MESSAGE_TIME_SHORT = 2000; 	// msec
	/**
	 * Zero is the "no timeout" value. The default constructor and the (type, action) constructor
	 * both use it.
	 */
	public static final int MESSAGE_TIME_INFINITE = 0; 	// msec

	public static final String DEBUG_TAG = "Message";
	
	public Message() {
		this.typeMessage = MESSAGE_TYPE_NONE;
		this.titleMessage = "";
		this.bodyMessage = "";
		this.timeMessage = MESSAGE_TIME_INFINITE;
		this.messageAction = MESSAGE_ACTION_CLOSE;
	}

	/**
	 * @param messageType
	 * @param messageTitle
	 * @param messageBody
	 * @param messageTime
	 * @param messageAction
	 */
	public Message(String messageType, String messageTitle, String messageBody, int messageTime, String messageAction) {
		this.typeMessage = messageType;
		this.titleMessage = messageTitle;
		this.bodyMessage = messageBody;
		this.timeMessage = messageTime;
		this.messageAction = messageAction; 
	}

	/**
	 * @param messageType
	 * @param messageBody
	 * @param messageTime
	 */
	public Message(String messageType, String messageBody, int messageTime) {
		this.typeMessage = messageType;
		// The title comes from string resources, so ApplicationController must already be running.
		// A null type throws NullPointerException, because Java switches on a String.
		this.titleMessage = this.getMessageTitle(messageType);
		this.bodyMessage = messageBody;
		this.timeMessage = messageTime;
		this.messageAction = MESSAGE_ACTION_CLOSE;
	}

	/**
	 * @param messageType
	 * @param messageAction
	 */
	public Message(String messageType, String messageAction) {
		this.typeMessage = messageType;
		this.titleMessage = "";
		this.bodyMessage = "";
		this.timeMessage = MESSAGE_TIME_INFINITE;
		this.messageAction = messageAction;
	}
	
	
	/**
	 * @return the action
	 */
	public String getAction() {
		return messageAction;
	}

	/**
	 * @return the background shape for the message type
	 */
	public Drawable getBackground() {
		
		Resources resources = ApplicationController.getInstance().getResources();

		// The blank shape is kept for None, ProgressBar and any unrecognised type.
		Drawable shape = resources.getDrawable(R.drawable.shape_rounded_blank);
		
		// A null type throws NullPointerException here as well.
		switch (getTypeMessage()) {
		
		case Message.MESSAGE_TYPE_ERROR:
			shape = resources.getDrawable(R.drawable.shape_rounded_error);	
			break;
			
		case Message.MESSAGE_TYPE_WARNING:
			shape = resources.getDrawable(R.drawable.shape_rounded_warning);	
			break;
			
		case Message.MESSAGE_TYPE_SUCCESS:
			shape = resources.getDrawable(R.drawable.shape_rounded_success);	
			break;
			
		case Message.MESSAGE_TYPE_INFO:
			shape = resources.getDrawable(R.drawable.shape_rounded_info);	
			break;

		default:
			break;
		}
		
		return shape;
	}
	
	/**
	 * @return the bodyMessage
	 */
	public String getBodyMessage() {
		return bodyMessage;
	}
	
	
	/**
	 * @param type
	 * @return the default title for the message type
	 */
	private String getMessageTitle(String type) {
		String title = "";
		ApplicationController app = ApplicationController.getInstance();
		Resources resources = app.getResources();

		switch (type) {
		case MESSAGE_TYPE_ERROR:
			title = resources.getString(R.string.msg_title_error);
			break;

		case MESSAGE_TYPE_WARNING:
			title = resources.getString(R.string.msg_title_warning);
			break;

		case MESSAGE_TYPE_SUCCESS:
			title = resources.getString(R.string.msg_title_success);
			break;

		case MESSAGE_TYPE_INFO:
		// None, ProgressBar and unknown types also get the info title.
		default:
			title = resources.getString(R.string.msg_title_info);
			break;
		}

		return title;
	}

	/**
	 * @param type
	 * @return the priority of the message type, higher is more important
	 */
	private int getPriority(String type) {
		// Error, Success, ProgressBar and unknown types all share the top value 4. Warning is 3,
		// Info is 2 and None is 1.
		int priority = 4;
		switch (type) {
		case Message.MESSAGE_TYPE_WARNING:
			priority = 3;
			break;

		case Message.MESSAGE_TYPE_INFO:
			priority = 2;
			break;

		case Message.MESSAGE_TYPE_NONE:
			priority = 1;
			break;

		default:
			break;
		}
		
		return priority;
	}
	
	/**
	 * @return the icon
	 */
	public String getIcon() {
		
		Resources resources = ApplicationController.getInstance().getResources();

		// The pin icon is the fallback for None, ProgressBar and unknown types.
		String icon = resources.getString(R.string.str_ic_pin);
		
		switch (getTypeMessage()) {
		case Message.MESSAGE_TYPE_ERROR:
			icon = resources.getString(R.string.str_ic_close);	
			break;
			
		case Message.MESSAGE_TYPE_WARNING:
			icon = resources.getString(R.string.str_ic_arrow_left);	
			break;

		case Message.MESSAGE_TYPE_SUCCESS:
			icon = resources.getString(R.string.str_ic_check);	
			break;

		case Message.MESSAGE_TYPE_INFO:
			icon = resources.getString(R.string.str_ic_info);	
			break;

		default:
			break;
		}
		
		return icon;
	}
	
	/**
	 * @return the timeMessage
	 */
	public int getTimeMessage() {
		return timeMessage;
	}

	/**
	 * @return the titleMessage
	 */
	public String getTitleMessage() {
		return titleMessage;
	}

	/**
	 * @return the typeMessage
	 */
	public String getTypeMessage() {
		return typeMessage;
	}

	/**
	 * @param type
	 * @return true if this message has at least the priority of the given type
	 */
	public boolean hasPriority(String type) {
		// Example: an Error message checked against Warning gives 4 >= 3, so true. An Info message
		// checked against Warning gives 2 >= 3, so false. Equal types always return true.
		return this.getPriority(this.typeMessage) >= this.getPriority(type);
	}

	/**
	 * @param messageAction the action to set
	 */
	public void setAction(String messageAction) {
		this.messageAction = messageAction;
	}

	/**
	 * @param bodyMessage the bodyMessage to set
	 */
	public void setBodyMessage(String bodyMessage) {
		this.bodyMessage = bodyMessage;
	}

	/**
	 * @param timeMessage the timeMessage to set
	 */
	public void setTimeMessage(int timeMessage) {
		this.timeMessage = timeMessage;
	}

	/**
	 * @param titleMessage the titleMessage to set
	 */
	public void setTitleMessage(String titleMessage) {
		this.titleMessage = titleMessage;
	}

	/**
	 * @param typeMessage the typeMessage to set
	 */
	public void setTypeMessage(String typeMessage) {
		this.typeMessage = typeMessage;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Example: "[Error] Title - body text".
		return String.format("[%s] %s - %s", this.getTypeMessage(), this.getTitleMessage(), this.getBodyMessage());
	}
}
