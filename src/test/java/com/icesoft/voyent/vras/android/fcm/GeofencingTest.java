/*
 * Exercises the path from fetching alerts to posting zone entries: a broadcast to the alerts
 * receiver stores zones in the alert set and registers their fences, and moving the device into a
 * polygon makes the app post a location entry. Each fetch also merges the stored zones with the
 * fetched ones. before holds how many posts the test server had when the test began, so posted
 * looks only at this test's posts. Token failures are driven by swapping the stored token for an
 * unknown one until a token request is broadcast, then restoring it.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.icesoft.voyent.vras.android.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alerts fetched, their fences registered and watched, and entries posted to the server. */
public class GeofencingTest extends AppTest {
    /**
     * Index into postedLocations where the current test's posts begin.
     */
    private int before;

    /**
     * Runs before every test, so posted never counts entries left by earlier tests.
     */
    @org.junit.Before
    public void countPosted() {
        before = postedLocations().size();
    }

    /**
     * Parses the stored set again on each call and gives an empty object when none is stored, so
     * polls always see the latest write.
     */
    private JSONObject alertSet() throws Exception {
        return new JSONObject(prefs.getString("voyent.alertSet", "{}"));
    }

    /**
     * onStart adds voyent.isOnStart; either way the call blocks until zone a1--z1 is stored, the
     * sign that the fetch finished.
     */
    private void fetchAlerts(boolean onStart) throws Exception {
        Intent intent = new Intent(app, GetAlertsReciever.class);
        if (onStart) {
            intent.putExtra("voyent.isOnStart", true);
        }
        app.sendBroadcast(intent);
        await(() -> alertSet().has("a1--z1"));
    }

    /** Whether the server received, since this test began, a location entering the zone. */
    private boolean posted(String zone) {
        // Scans only the posts after before; a post without the nested zone path reads as empty
        // text and never matches.
        for (JsonNode location : postedLocations().subList(before, postedLocations().size())) {
            if (location.path("location").path("properties").path("enteredZone").path("zoneId").asText().equals(zone)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alerts are fetched with the device away from the zones, then it moves inside the first
     * polygon: the entry carries the alert id and the device's longitude, and both zones of the
     * stack end up marked triggered.
     */
    @Test
    public void alertsRegisterFencesAndAnEntryInsideTheZoneIsPosted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInWithToken();
        // Starts away from the zones, so the only entry is the move below.
        moveTo(45.0, -75.0);
        fetchAlerts(false);
        JSONObject z1 = alertSet().getJSONObject("a1--z1");
        assertEquals("Flood warning - River bank", z1.getString("humanName"));
        // circleInfo is stored as a JSON string, so it is parsed again before the radius is read.
        assertEquals(2000.0, new JSONObject(z1.getString("circleInfo")).getDouble("voyent.geofence.radius"), 0.001);
        moveTo(45.42, -75.69);
        await(() -> posted("z1"));
        JsonNode entry = postedLocations().get(before).path("location");
        assertEquals("a1", entry.path("properties").path("enteredZone").path("alertId").asText());
        // GeoJSON order puts longitude first among the coordinates.
        assertEquals(-75.69, entry.path("geometry").path("coordinates").get(0).asDouble(), 1e-9);
        assertTrue(alertSet().getJSONObject("a1--z1").has("triggered"));
        // The later zone is marked too, though the device never entered its polygon.
        assertTrue(alertSet().getJSONObject("a1--z2").has("triggered"));
    }

    /**
     * An entry reported far from the first polygon is rejected: z1 is never posted or marked, and
     * the later move inside that polygon posts z2 instead.
     */
    @Test
    public void anEntryFarFromThePolygonRemovesTheFenceForLater() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInWithToken();
        moveTo(45.0, -75.0);
        fetchAlerts(false);
        // 45.6 is well north of the first polygon's 45.41 to 45.43 band.
        app.sendBroadcast(geofenceEntry(new Intent(app, GeofenceIntentService.class), fix(45.6, -75.69), "a1--z1"));
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(45.42, -75.69);
        await(() -> posted("z2"));
        assertFalse(posted("z1"));
        assertFalse(alertSet().getJSONObject("a1--z1").has("triggered"));
    }

    @Test
    public void storedZonesAreKeptRebuiltOrDropped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInWithToken();
        // mark is a field only the test adds; finding it after a fetch shows the stored object was
        // kept rather than rebuilt.
        prefs.edit().putString("voyent.alertSet", new JSONObject()
                .put("a1--z1", new JSONObject().put("geoHash", "f244m").put("mark", 1))
                .put("a1--z2", new JSONObject().put("geoHash", "moved").put("mark", 2))
                .put("old--z9", new JSONObject().put("geoHash", "x")).toString()).apply();
        app.sendBroadcast(new Intent(app, GetAlertsReciever.class));
        await(() -> alertSet().getJSONObject("a1--z2").has("geometry"));
        assertEquals(1, alertSet().getJSONObject("a1--z1").getInt("mark"));
        // old--z9 is not among the fetched zones, so it leaves the stored set.
        assertFalse(alertSet().has("old--z9"));

        // Second round, on start: the triggered first zone keeps its stored object, while the
        // second zone ends up with geometry.
        prefs.edit().putString("voyent.alertSet", new JSONObject()
                .put("a1--z1", new JSONObject().put("triggered", "Yes").put("mark", 1))
                .put("a1--z2", new JSONObject().put("geoHash", "f244q").put("mark", 2)).toString()).apply();
        app.sendBroadcast(new Intent(app, GetAlertsReciever.class).putExtra("voyent.isOnStart", true));
        await(() -> alertSet().getJSONObject("a1--z2").has("geometry"));
        assertEquals(1, alertSet().getJSONObject("a1--z1").getInt("mark"));

        // With nothing new to register, a zone the server dropped still leaves the stored set.
        prefs.edit().putString("voyent.alertSet", new JSONObject()
                .put("a1--z1", new JSONObject().put("geoHash", "f244m").put("mark", 1))
                .put("a1--z2", new JSONObject().put("geoHash", "f244q").put("mark", 2))
                .put("old--z9", new JSONObject().put("geoHash", "x")).toString()).apply();
        app.sendBroadcast(new Intent(app, GetAlertsReciever.class));
        await(() -> !alertSet().has("old--z9"));
        // The second zone keeps its stored object this round, mark included.
        assertEquals(2, alertSet().getJSONObject("a1--z2").getInt("mark"));
    }

    /**
     * With location off, the first fetch stores alerts but cannot add fences; a second fetch with
     * location back on must register them, which the posted z1 entry shows.
     */
    @Test
    public void zonesWhoseFencesFailedAreRegisteredOnTheNextFetch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInWithToken();
        moveTo(45.0, -75.0);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Location is switched off for the first fetch only.
        shadowOf(lm).setLocationEnabled(false);
        app.sendBroadcast(new Intent(app, GetAlertsReciever.class));
        // The set is stored even though its fences could not be added.
        await(() -> prefs.contains("voyent.alertSet"));
        shadowOf(lm).setLocationEnabled(true);
        fetchAlerts(false);
        moveTo(45.42, -75.69);
        await(() -> posted("z1"));
    }

    /**
     * An unknown token makes the fetch broadcast a token request; restoring the real token lets
     * the retried fetch store the alerts.
     */
    @Test
    public void rejectedTokenAsksForAnotherAndRetries() throws Exception {
        signInWithToken();
        String token = prefs.getString("access_token", null);
        prefs.edit().putString("access_token", "unknown").apply();
        app.sendBroadcast(new Intent(app, GetAlertsReciever.class));
        // The voyent.isvoyentlocationtoken extra marks the token request the failed fetch sends.
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("voyent.isvoyentlocationtoken")));
        prefs.edit().putString("access_token", token).apply();
        await(() -> prefs.contains("voyent.alertSet"));
    }

    /**
     * A location post made with an unknown token asks for a new one and is retried once it is
     * back; the entry carries the zone and the user's name, and no new request-queue threads
     * appear.
     */
    @Test
    public void locationIsPostedWithItsZoneAndRetriedAfter403() throws Exception {
        signInWithToken();
        long dispatchers = volleyThreads();
        String token = prefs.getString("access_token", null);
        prefs.edit().putString("access_token", "unknown").apply();
        // Only coordinates, alert and zone are given; the user name in the post comes from the
        // signed-in account.
        app.sendBroadcast(new Intent(app, PostLocationReceiver.class).putExtra("voyent.latId", 45.42).putExtra("voyent.lngId", -75.69)
                .putExtra("voyent.alertId", "a1").putExtra("voyent.zoneId", "z7"));
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("voyent.isvoyentlocationtoken")));
        prefs.edit().putString("access_token", token).apply();
        await(() -> posted("z7"));
        assertEquals("alice", postedLocations().get(before).path("location").path("properties").path("vras").path("id").asText());
        // Every post and retry went through the one request queue.
        assertEquals(dispatchers, volleyThreads());
    }

    /**
     * Counts live Volley dispatcher threads; each new request queue would add its own, so an
     * unchanged count means the one queue was reused.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }
}
