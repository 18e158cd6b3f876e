/*
 * Keeps a Pusher realtime connection subscribed to one private channel per user code and hands its
 * four bound events to the application controller. The constructor builds the authorizer and
 * options, creates the client and calls initChannel. initChannel connects, subscribes and binds
 * each event to this object, and close unsubscribes and disconnects. pusherClosed and channelName
 * together let isConnectedTo tell whether this client is live for a given code.
 */
package it.lannora.gtsatsystem;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.util.HttpAuthorizer;

import java.net.URI;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

class PusherClient implements ConnectionEventListener, PrivateChannelEventListener {

    private final static String DEBUG_TAG = "PusherClient";
    private static final String API_KEY_TEST = "PUSHER_API_KEY_TEST";
    private static final String API_KEY_PROD = "PUSHER_API_KEY_PROD";
    private static final String API_KEY = API_KEY_PROD;

    /**
     * Pusher requires a "private-" channel to be authorized through the configured authorizer
     * before the subscription succeeds.
     */
    private static final String MY_CHANNEL = "private-user-";
    /**
     * Events bound in initChannel are the only ones delivered to onEvent through this channel.
     */
    private static final String EVENT_CMD = "requestChanged";
    private static final String EVENT_CREDIT = "creditsChanged";
    private static final String EVENT_LIVE = "livemonitorChanged";
    private static final String EVENT_OPTION = "optionChanged";

    private static final String URL_AUTH = "https://api.company.example/pusher/auth";
    private String channelName;
    /**
     * Cleared at the end of initChannel and set again by close.
     */
    private boolean pusherClosed = true;
    private final ApplicationController application;
    private final Pusher pusher;


    public PusherClient(String codPer) {
        this.application = ApplicationController.getInstance();
        GtLog.i(DEBUG_TAG, "Pusher Create " + codPer);
        // Authentication Endpoint for Security Rules
        // The setting gtsatsystem.server (a base URL) points auth and socket at stand-ins on this machine
        String server = System.getProperty("gtsatsystem.server");
        // Without the property, the fixed endpoint is used; with it, "/pusher/auth" is appended to
        // the base URL.
        HttpAuthorizer authorizer = new HttpAuthorizer(server == null ? URL_AUTH : server + "/pusher/auth");

        //Options
        PusherOptions options = new PusherOptions()
                .setEncrypted(server == null)
                .setAuthorizer(authorizer);
        if (server != null) {
            URI uri = URI.create(server);
            options.setHost(uri.getHost()).setWsPort(uri.getPort() + 1);
        }
        pusher = new Pusher(API_KEY, options);

        initChannel(codPer);


    }


    /**
     * Unsubscribes first, then marks the client closed, then disconnects. channelName is kept, so
     * isConnectedTo turns false only because of the flag.
     */
    public void close() {
        GtLog.printMethodName(DEBUG_TAG);
        GtLog.i(DEBUG_TAG, "Pusher unsuscribe and disconnected from " + channelName);
        pusher.unsubscribe(channelName);
        pusherClosed = true;
        pusher.disconnect();
    }

    @Override
    public void connectionClosed(ConnectionEvent event) {
        GtLog.d(DEBUG_TAG, "Connection Closed " + event.toString());
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent event) {
        GtLog.d(DEBUG_TAG, "Connection Error " + event.toString());
    }

    public void initChannel(String codPers) {
        GtLog.printMethodName(DEBUG_TAG);
        pusher.connect();

        channelName = MY_CHANNEL + codPers;
        // Passing this also routes subscription success and authentication failure to this object.
        Channel channel = pusher.subscribePrivate(channelName, this);
        GtLog.i(DEBUG_TAG, "Pusher init Channel " + channelName);

        channel.bind(EVENT_CMD, this);
        channel.bind(EVENT_CREDIT, this);
        channel.bind(EVENT_LIVE, this);
        channel.bind(EVENT_OPTION, this);
        pusherClosed = false;
    }

    /**
     * True only when the client is open and subscribed for this exact code. After
     * initChannel("42"), isConnectedTo("42") is true and isConnectedTo("7") is false; after close,
     * both are false.
     */
    public boolean isConnectedTo(String codPer) {
        if (pusher != null) {
            String channelControl = MY_CHANNEL + codPer;
            return !pusherClosed && channelName.equals(channelControl);
        }
        return false;
    }

    @Override
    public void onAuthenticationFailure(String message, Exception exception) {
        // Authentication failures are only logged, and the channel is not resubscribed here.
        GtLog.printStackToLog(DEBUG_TAG, message, exception);
    }

    @Override
    public void onEvent(String channelName, String eventName, String data) {
        // Dispatches on the event name and passes the raw payload string to the matching
        // controller method.
        switch (eventName) {
            case EVENT_CMD:
                GtLog.d(DEBUG_TAG, String.format("%s Data:\n%s", eventName, data));
                RequestContract cmd = new RequestContract(data);
                Boolean displayED = false;
                // A non-empty command description makes the request be displayed, but only a
                // showable request updates the controller and notifies observers with
                // "RequestUpdate".
                if (!cmd.getCommandDescription().equals("")) {
                    displayED = true;
                }
                if (cmd.isShowable()) {
                    application.updateRequest(cmd, displayED);
                    application.getObserver().setUpdate(new UpdateData("RequestUpdate"));
                }
                break;
            case EVENT_CREDIT:
                GtLog.d(DEBUG_TAG, String.format("%s Data:\n%s", eventName, data));
                application.updateCredits(data);
                break;
            case EVENT_LIVE:
                GtLog.d(DEBUG_TAG, String.format("%s Data:\n%s", eventName, data));
                application.updateLiveData(data);
                break;
            case EVENT_OPTION:
                GtLog.d(DEBUG_TAG, String.format("%s Data:\n%s", eventName, data));
                application.updateOption(data);
                break;
            // Any other event is only logged.
            default:
                // Evento non previsto
                GtLog.d(DEBUG_TAG, String.format("Event: %s on: %s", eventName, channelName));
                break;
        }
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
        GtLog.d(DEBUG_TAG, "Subscription ok " + channelName);
    }

}
