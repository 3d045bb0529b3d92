/*
 * Tests Shared's static helpers. Geometry is checked against a fixed square around a point. The
 * retry counters stop at three and then reset. Missing push tokens and changed location
 * permissions are reported to the server stub. A geofence entry just outside an alert's polygon is
 * still posted. Tests that post compare the stub's post counts before and after, because the
 * server and its records persist across tests.
 */
package com.icesoft.voyent.vras.android.common;

import android.content.Intent;
import android.os.Looper;

import com.icesoft.voyent.vras.android.AppTest;
import com.icesoft.voyent.vras.android.fcm.GeofenceIntentService;
import com.icesoft.voyent.vras.android.fcm.GetAccessTokenReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared rules: geometry, token gates and retry counters. */
public class SharedTest extends AppTest {
    /**
     * A closed ring of [longitude, latitude] pairs, first equal to last: longitude -75.70 to
     * -75.68, latitude 45.41 to 45.43.
     */
    private static final String RING = "[[[-75.70,45.41],[-75.68,45.41],[-75.68,45.43],[-75.70,45.43],[-75.70,45.41]]]";

    @Test
    public void geometry() throws Exception {
        JSONArray polygon = new JSONArray(RING);
        // PointIsInRegion takes latitude first, in the opposite order to the ring's pairs.
        assertTrue(Shared.PointIsInRegion(45.42, -75.69, polygon));
        assertFalse(Shared.PointIsInRegion(45.42, -75.66, polygon));
        assertFalse(Shared.PointIsInRegion(45.44, -75.69, polygon));
        // A point on the southern edge counts as inside.
        assertTrue(Shared.PointIsInRegion(45.41, -75.69, polygon));
        // The point is 0.01° of longitude east of the edge. At latitude 45.42 that is 0.01 ×
        // 111.32 km × cos(45.42°) ≈ 781 m, so this result is in metres.
        assertEquals(781, Shared.distanceBetweenPointAndPolygon(polygon, 45.42, -75.67), 5);
        // This is about 2.12° of longitude (≈165.5 km) and 0.08° of latitude (≈8.9 km), ≈166, so
        // distance returns kilometres.
        assertEquals(166, Shared.distance(45.42, -75.69, 45.50, -73.57), 2);
    }

    @Test
    public void expiredTokenIsRequestedAndRetriesAreCountedToThree() {
        signIn("alice", "secret1");
        // Both counters start at 2 with a stored token, so one call each must request a new token
        // and raise them to 3.
        prefs.edit().putInt("voyent.connectAttemptFCM", 2).putInt("voyent.connectAttemptGetAlert", 2)
                .putString("access_token", "old").apply();
        Shared.updateFCM(app);
        Shared.getAlert("a1", "z1", app);
        assertTrue(broadcastTo(GetAccessTokenReceiver.class));
        assertEquals(3, prefs.getInt("voyent.connectAttemptFCM", 0));
        assertEquals(3, prefs.getInt("voyent.connectAttemptGetAlert", 0));
        Shared.updateFCM(app);
        Shared.getAlert("a1", "z1", app);
        // A call made at 3 resets the counter to 0. The default of 9 proves the key was written.
        assertEquals(0, prefs.getInt("voyent.connectAttemptFCM", 9));
        assertEquals(0, prefs.getInt("voyent.connectAttemptGetAlert", 9));
    }

    @Test
    public void missingPushTokenIsReportedAndUnchangedPermissionIsNotPostedAgain() throws Exception {
        signInWithToken();
        int docs = server.posted("/docs/acme/realms/city/deviceIDIssues").size();
        // signInWithToken stores no "fcmToken", so the update posts a deviceIDIssues document
        // marked "isNullEndpoint".
        Shared.updateFCM(app);
        await(() -> server.posted("/docs/acme/realms/city/deviceIDIssues").size() == docs + 1);
        assertTrue(server.posted("/docs/acme/realms/city/deviceIDIssues").get(docs).path("isNullEndpoint").asBoolean());

        int updates = server.posted("/docs/acme/realms/city/locationUpdates").size();
        prefs.edit().putBoolean("voyent.storedLocationPermission", true).apply();
        // An unchanged value (true) posts nothing. The change to false posts exactly one
        // locationUpdates document and stores false.
        Shared.checkStoredLocationPermissions(app, true);
        Shared.checkStoredLocationPermissions(app, false);
        await(() -> !prefs.getBoolean("voyent.storedLocationPermission", true));
        assertEquals(updates + 1, server.posted("/docs/acme/realms/city/locationUpdates").size());
    }

    @Test
    public void entryJustOutsideThePolygonIsPostedWithinFourKilometres() throws Exception {
        signInWithToken();
        // Alerts are keyed "alertId--zoneId", the same id that the geofence entry carries.
        prefs.edit().putString("voyent.alertSet", new JSONObject().put("a1--z1", new JSONObject()
                .put("alertId", "a1").put("stackId", "s1").put("positionInStack", "0").put("humanName", "River bank")
                .put("geometry", new JSONArray(RING))).toString()).apply();
        int before = postedLocations().size();
        // -75.655 is 0.025° east of the edge, ≈1.95 km at this latitude. That is outside the
        // polygon but within four kilometres, so the entry is still posted with zone "z1".
        app.sendBroadcast(geofenceEntry(new Intent(app, GeofenceIntentService.class), fix(45.42, -75.655), "a1--z1"));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> postedLocations().size() == before + 1);
        assertEquals("z1", postedLocations().get(before).path("location").path("properties").path("enteredZone").path("zoneId").asText());
    }
}
