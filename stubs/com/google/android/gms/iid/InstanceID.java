// Stand-in for Play services' Instance ID: a stable id for this app install, kept in the app's
// SharedPreferences ("instance_id": "id").
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new InstanceID(id);
    }

    public String getId() {
        return id;
    }
}
