package com.lanvodor;

import com.lanvodor.utils.MessageEvent;
import com.lanvodor.utils.PrefsStorage;

import org.greenrobot.eventbus.EventBus;

import pushsdk.PushMessage;
import pushsdk.PushService;

/**
 * The app's push service: keeps the device's push token for the web app and opens a message's url
 * in the web screen.
 */
public class MessagingService extends PushService {
    @Override
    public void onNewToken(String token) {
        PrefsStorage.setToken(token);
    }

    @Override
    public void onMessageReceived(PushMessage message) {
        String url = message.getData().get("url");
        if (url != null) {
            EventBus.getDefault().post(new MessageEvent("push_received", url));
        }
    }
}
