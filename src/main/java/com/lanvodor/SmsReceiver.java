package com.lanvodor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.lanvodor.utils.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands an incoming SMS's text to the web screen, which pastes the code into the page.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(message.getMessageBody());
        }
        EventBus.getDefault().post(new MessageEvent("code_received", text.toString()));
    }
}
