// Stand-in for Google Play services' fused location client: hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest of the platform's last known fixes, or null when it has none. */
    public Task<Location> getLastLocation() {
        // Picks the newest cached platform fix, while Play services returns its own fused last
        // location.
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /** Forwards the platform's GPS fixes to the callback, up to the request's number of updates. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        final int[] left = {request.getNumUpdates()};
        // Only the GPS provider is asked, and the request's priority, fastest interval and
        // expiration are unused, while Play services combines providers and honours them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (--left[0] <= 0) {
                            locationManager.removeUpdates(this);
                        }
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    }
                }, looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    /** The platform sends the PendingIntent with each fix under LocationManager.KEY_LOCATION_CHANGED. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            locationManager.removeUpdates(pendingIntent);
        }
        return Tasks.forResult(null);
    }
}
