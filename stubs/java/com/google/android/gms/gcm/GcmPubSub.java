// Plain stand-in for Google Play services' GcmPubSub (not served by any registry here).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/** Records each subscribed topic under its token in the "gcm_pubsub" preferences. */
public class GcmPubSub {

    private final SharedPreferences topics;

    private GcmPubSub(Context context) {
        topics = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) {
        Set<String> set = new HashSet<>(topics.getStringSet(registrationToken, new HashSet<String>()));
        set.add(topic);
        topics.edit().putStringSet(registrationToken, set).apply();
    }
}
