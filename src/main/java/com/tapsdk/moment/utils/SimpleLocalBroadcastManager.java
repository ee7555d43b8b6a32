/*
 * A process-wide singleton that holds at most one receiver. Registering replaces the previous
 * receiver, and unregistering clears it. sendBroadcast calls the receiver synchronously, or drops
 * the action when none is set. The one-argument form passes null extras.
 */
package com.tapsdk.moment.utils;

import java.util.Map;

/**
 * Delivers each action, at once and on the sender's thread, to the one registered receiver.
 */
public class SimpleLocalBroadcastManager {
    private static final SimpleLocalBroadcastManager INSTANCE = new SimpleLocalBroadcastManager();
    private BroadcastReceiver receiver;

    public interface BroadcastReceiver {
        void onReceive(String action, Map<String, String> extraMap);
    }

    public static SimpleLocalBroadcastManager getInstance() {
        return INSTANCE;
    }

    public void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void unRegisterReceiver() {
        receiver = null;
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public void sendBroadcast(String action, Map<String, String> extraMap) {
        if (receiver != null) {
            receiver.onReceive(action, extraMap);
        }
    }
}
