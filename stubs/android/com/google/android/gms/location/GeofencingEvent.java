// Stand-in for Google Play services' GeofencingEvent: reads what the geofencing stand-in sends.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /** True for an intent that carries no geofence transition. */
    public boolean hasError() {
        return !intent.hasExtra(GeofencingClient.EXTRA_TRANSITION);
    }

    public int getErrorCode() {
        // Every error reads as 1000 here, while Play services passes the actual error code.
        return hasError() ? 1000 : -1;
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(GeofencingClient.EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(GeofencingClient.EXTRA_LOCATION);
    }
}
