// Stand-in for Google Cloud Messaging (not served): registration ids are made on this machine from the app and the
// sender ids, and a message's type is read from the intent, as the push receiver delivers it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return context.getPackageName() + ":" + String.join(",", senderIds);
    }

    /**
     * Messages carry their type in "message_type"; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String tipo = intent.getStringExtra("message_type");
        return tipo == null ? MESSAGE_TYPE_MESSAGE : tipo;
    }
}
