// Stand-in for Google Play services' geofencing: keeps the app's fences, watches the platform's
// location fixes and sends a fence's PendingIntent when a fix enters it.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_TRIGGERING_IDS = "com.google.android.location.intent.extra.triggering_ids";
    static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    /** The registered fences of the running app, by request id. */
    private static final Map<String, Registered> fences = new LinkedHashMap<>();
    private static Context watchedApp;

    private final Context app;

    GeofencingClient(Context context) {
        app = context.getApplicationContext();
    }

    private static final class Registered {
        final Geofence.Circle fence;
        final PendingIntent pendingIntent;
        boolean inside;

        Registered(Geofence.Circle fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    /** Fails with GEOFENCE_NOT_AVAILABLE (1000) while the device's location is turned off. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!locationManager().isLocationEnabled()) {
            return Tasks.forException(new ApiException(new Status(1000)));
        }
        List<Registered> added = new ArrayList<>();
        synchronized (fences) {
            watch();
            // Each fence must come from Geofence.Builder, because the cast to Circle fails for any
            // other Geofence; as in Play services, a repeated request id replaces the older fence.
            for (Geofence geofence : request.geofences) {
                Registered registered = new Registered((Geofence.Circle) geofence, pendingIntent);
                fences.put(geofence.getRequestId(), registered);
                added.add(registered);
            }
        }
        // The initial state comes only from the cached GPS fix; with none, every fence starts
        // outside and no initial trigger fires, so the first fix inside a fence later reports an
        // enter.
        Location last = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            List<Registered> entered = new ArrayList<>();
            for (Registered registered : added) {
                registered.inside = registered.fence.contains(last);
                if (registered.inside && (request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    entered.add(registered);
                }
            }
            send(entered, last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (fences) {
            for (String id : requestIds) {
                fences.remove(id);
            }
        }
        return Tasks.forResult(null);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Registers one platform location listener for the app; a new app forgets the old fences. */
    private void watch() {
        if (watchedApp == app) {
            return;
        }
        fences.clear();
        watchedApp = app;
        // Fixes come only from GPS, with no interval or distance limit.
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                List<Registered> entered = new ArrayList<>();
                synchronized (fences) {
                    for (Registered registered : fences.values()) {
                        boolean inside = registered.fence.contains(location);
                        // Only enter transitions are ever sent; leaving a fence just resets
                        // inside, while Play services also reports exit and dwell when the fence
                        // asks for them.
                        if (inside && !registered.inside
                                && (registered.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                            entered.add(registered);
                        }
                        registered.inside = inside;
                    }
                }
                send(entered, location);
            }
        }, Looper.getMainLooper());
    }

    /** One send per PendingIntent, carrying the transition, the triggering fences and the fix. */
    private void send(List<Registered> entered, Location location) {
        Map<PendingIntent, ArrayList<String>> byIntent = new LinkedHashMap<>();
        for (Registered registered : entered) {
            byIntent.computeIfAbsent(registered.pendingIntent, k -> new ArrayList<>()).add(registered.fence.getRequestId());
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                    .putStringArrayListExtra(EXTRA_TRIGGERING_IDS, entry.getValue())
                    .putExtra(EXTRA_LOCATION, location);
            try {
                entry.getKey().send(app, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeGeofences(entry.getValue());
            }
        }
    }
}
