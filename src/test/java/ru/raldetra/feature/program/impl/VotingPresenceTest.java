/*
 * Robolectric tests for the voting presence bridge that page scripts call to check attendance.
 * Each test starts on an accepted voting page, calls request with an id, drives the location,
 * Wi-Fi, permission or clock shadows, and then parses the JSON the bridge passed back through
 * evaluated JavaScript. They cover a full answer, a denied permission, one request replacing
 * another plus the timeout, and a host outside the accepted set.
 */
package ru.raldetra.feature.program.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VotingPresenceTest {
    private ProgramActivity activity;
    private WebView web;
    private VotingPresenceBridge presence;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        web = (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        presence = (VotingPresenceBridge) shadowOf(web).getJavascriptInterface("ItconfPresence");
        // Each test starts on a voting page whose host is accepted, so requests are answered
        // unless a test navigates away.
        web.loadUrl("https://beta.events.example/voting/42");
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The JSON answer that the page got for the given request id. */
    private JSONObject answer(int id) throws Exception {
        // Expected script shape is "window.__itconfPresenceResult(7,{...})": the JSON starts after
        // the id and comma and ends one character before the closing parenthesis.
        String script = shadowOf(web).getLastEvaluatedJavascript();
        String call = "window.__itconfPresenceResult(" + id + ",";
        assertTrue(script, script.contains(call));
        return new JSONObject(script.substring(script.indexOf(call) + call.length(), script.length() - 1));
    }

    @Test
    public void presenceCheckAnswersWithFixAndSsid() throws Exception {
        grantLocation();
        // A completed supplicant state with a network id makes the fake Wi-Fi connection look
        // active, so wifi_connected must be true and the SSID reported.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hall");
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);

        presence.request(7, true, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(12);
        // This fix time must come back unchanged as the answer's timestamp.
        fix.setTime(1_700_000_000_000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject result = answer(7);
        assertEquals("android", result.getString("platform"));
        assertTrue(result.getBoolean("wifi_connected"));
        assertEquals("Hall", result.getString("wifi_ssid"));
        JSONObject location = result.getJSONObject("location");
        assertEquals(55.75, location.getDouble("latitude"), 1e-9);
        assertEquals(37.62, location.getDouble("longitude"), 1e-9);
        assertEquals(12, location.getDouble("accuracy"), 1e-9);
        assertEquals(1_700_000_000_000L, location.getLong("timestamp"));
    }

    @Test
    public void deniedPermissionAnswersWithPermissionError() throws Exception {
        presence.request(5, true, false);
        // Fine location must be the second entry of the requested permissions.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // A denial routed through the activity must produce an error answer for request 5 asking
        // for precise location in the app settings.
        activity.onRequestPermissionsResult(VotingPresenceBridge.PERMISSION_REQUEST,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Для проверки площадки разрешите точное местоположение в настройках приложения.",
                answer(5).getString("error"));
    }

    @Test
    public void secondRequestReplacesFirstAndTimeoutAnswers() throws Exception {
        grantLocation();
        presence.request(1, true, false);
        // The second request must at once answer the first with the replaced-by-new-request error.
        presence.request(2, true, false);
        assertEquals("Проверка заменена новым запросом.", answer(1).getString("error"));
        // Advancing the clock 20 seconds with no fix must make the pending second request answer
        // with the could-not-determine-coordinates error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Не удалось определить координаты. Включите геолокацию и повторите проверку.",
                answer(2).getString("error"));
    }

    @Test
    public void pageOutsideTheRuleGetsNoAnswer() {
        grantLocation();
        // On this host the bridge must not answer at all, so no script is evaluated.
        web.loadUrl("https://delta.events.example/voting/42");
        presence.request(9, false, true);
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }
}
