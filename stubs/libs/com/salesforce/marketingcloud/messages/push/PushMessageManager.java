// Stand-in for the Salesforce Marketing Cloud SDK (SFMCSdk API): a push service whose servers can't be reached here; its state is kept in memory.
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push state: whether push is enabled, and the Marketing Cloud messages handed to handleMessage
 * (kept in memory, in arrival order). A Marketing Cloud push carries the data key "_sid" = "SFMC".
 */
public class PushMessageManager {
    private volatile boolean pushEnabled = false;
    private final List<RemoteMessage> handledMessages = new CopyOnWriteArrayList<>();

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return message != null && "SFMC".equals(message.getData().get("_sid"));
    }

    public void enablePush() {
        pushEnabled = true;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /** Takes Marketing Cloud pushes only; returns whether the message was taken. */
    public boolean handleMessage(RemoteMessage message) {
        if (!isMarketingCloudPush(message)) {
            return false;
        }
        // The message is only stored; the real SDK would show it as a notification, and this stub
        // posts nothing.
        handledMessages.add(message);
        return true;
    }

    public List<RemoteMessage> getHandledMessages() {
        return handledMessages;
    }
}
