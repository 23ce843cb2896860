/*
 * A broadcast receiver that reads incoming SMS messages and sends the first capture group of the
 * first matching pattern to a Handler as a Message whose what is code.
 */
package ru.beldelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Patterns are tried in array order, and each needs at least one capturing group because
     * group(1) is read.
     */
    private final Pattern[] patterns;
    private final Handler handler;
    private final int code;

    public SmsReceiver(final Pattern[] patterns, final Handler handler, final int code) {
        this.patterns = patterns;
        this.handler = handler;
        this.code = code;
    }

    /**
     * PDUs are handled in order. The first match across all messages sends one message and stops,
     * and no match sends nothing. A bundle or "pdus" entry that is missing ends the call quietly.
     */
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null == bundle) return;
        Object[] pdusObj = (Object[]) bundle.get("pdus");
        if (null == pdusObj) return;
        for (Object pdus : pdusObj) {
            SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdus);
            String body = currentMessage.getMessageBody();
            if (null != body && 0 < body.length()) {
                for (int i = 0; i < patterns.length; i++) {
                    Matcher matcher = patterns[i].matcher(body);
                    if (matcher.find()) {
                        handler.sendMessage(Message.obtain(handler, code, matcher.group(1)));
                        return;
                    }
                }
            }
        }
    }
}
