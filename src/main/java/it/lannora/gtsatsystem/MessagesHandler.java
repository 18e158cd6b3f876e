/*
 * Passes messages and update data to registered observers. setMessage stores the message before it
 * notifies, setUpdate notifies without storing anything, and getMessage returns an empty default
 * Message when none has been set.
 */
package it.lannora.gtsatsystem;

import java.util.Observable;

public class MessagesHandler extends Observable {

	public static final String DEBUG_TAG = "MessagesHandler";
	
	private Message mMessage;

	public MessagesHandler() {
		super();
	}
	
	/**
	 * @return the message
	 */
	public Message getMessage() {
		if (this.mMessage == null) {
			return new Message();
		} else {
			return this.mMessage;
		}
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(Message message) {
		this.mMessage = message;
		this.setChanged();
		this.notifyObservers(this.mMessage);
	}

	/**
	 * @param update
	 */
	public void setUpdate(UpdateData update) {
		this.setChanged();
		this.notifyObservers(update);
	}
}
