// Stand-in for Google Play services' LocationRequest: holds what the app sets.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int numUpdates = Integer.MAX_VALUE;
    private long expirationDuration = Long.MAX_VALUE;
    private int priority = 102;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }
    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }
    /**
     * Unlike Play services, which rejects zero or less, this accepts any count; with zero,
     * FusedLocationProviderClient still delivers one fix before it stops.
     */
    public LocationRequest setNumUpdates(int count) { numUpdates = count; return this; }
    public LocationRequest setExpirationDuration(long millis) { expirationDuration = millis; return this; }
    public LocationRequest setPriority(int value) { priority = value; return this; }
    public LocationRequest setSmallestDisplacement(float meters) { smallestDisplacement = meters; return this; }

    long getInterval() { return interval; }
    int getNumUpdates() { return numUpdates; }
    float getSmallestDisplacement() { return smallestDisplacement; }
}
