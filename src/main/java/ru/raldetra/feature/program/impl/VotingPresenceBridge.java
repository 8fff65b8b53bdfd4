/*
 * Lets the voting page ask the app for a presence check through an exposed JavaScript method, and
 * answers by calling window.__itconfPresenceResult in the page. A request may first trigger a
 * location permission prompt, whose outcome reaches permissionResult. It then waits for a fresh,
 * non-mock fix from the GPS or network provider, with a 20-second timeout. Every path ends in
 * finish, which clears the pending id, stops updates and sends one JSON result with an optional
 * error, Wi-Fi fields and coordinates. Only one request is pending at a time, and a new one first
 * finishes the old one.
 */
package ru.raldetra.feature.program.impl;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class VotingPresenceBridge {
    /**
     * Request code passed to requestPermissions, so the permission result can be matched to this
     * bridge.
     */
    static final int PERMISSION_REQUEST = 451;
    private final Activity activity;
    private final WebView webView;
    private final LocationManager locations;
    /**
     * Main-looper handler that carries the timeout. request, the location listener and the timeout
     * all change the fields here on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener listener;
    /**
     * Id of the outstanding request, where 0 means none. finish reads and clears it, so each
     * request gets at most one result.
     */
    private int pendingId;
    private boolean wantGeo;
    private boolean wantWifi;

    /**
     * Fires when no acceptable fix arrives within the 20 seconds set in collect.
     */
    private final Runnable timeout = () -> finish(null,
            "Не удалось определить координаты. Включите геолокацию и повторите проверку.");

    VotingPresenceBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        locations = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    /**
     * JavaScript calls this on a WebView background thread, so the body runs through
     * runOnUiThread. Non-positive ids and pages outside the accepted URL list are ignored without
     * any reply.
     */
    @JavascriptInterface
    public void request(int id, boolean geo, boolean wifi) {
        activity.runOnUiThread(() -> {
            if (id <= 0 || !trustedPage()) return;
            // Answers the superseded request with a replacement error before its fields are
            // overwritten.
            if (pendingId != 0) finish(null, "Проверка заменена новым запросом.");
            pendingId = id;
            wantGeo = geo;
            wantWifi = wifi;
            // Only fine location is checked, but both permissions are requested together. The
            // request resumes in permissionResult.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, PERMISSION_REQUEST);
                return;
            }
            collect();
        });
    }

    /**
     * Continues a request paused on the permission prompt. With nothing pending it does nothing.
     * If fine location is still denied, the request ends with an error asking for precise
     * location.
     */
    void permissionResult() {
        if (pendingId == 0) return;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            finish(null,
                    "Для проверки площадки разрешите точное местоположение в настройках приложения.");
            return;
        }
        collect();
    }

    private void collect() {
        // Without a geo request there is nothing to wait for, so the result goes out at once with
        // only the platform and the optional Wi-Fi fields.
        if (!wantGeo) {
            finish(null, "");
            return;
        }
        if (locations == null) {
            finish(null, "Геолокация недоступна.");
            return;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix counts only if it is not mocked and is at most 120 seconds old on the
                // elapsed-realtime clock. A cached fix from 3 minutes ago is ignored, and the
                // listener keeps waiting.
                if (location != null && !location.isFromMockProvider() &&
                        SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
                                <= 120_000_000_000L) {
                    finish(location, "");
                }
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean active = false;
        for (String provider : new String[]{
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER
        }) {
            try {
                if (locations.isProviderEnabled(provider)) {
                    // Zero interval and zero distance ask for updates as often as the provider
                    // gives them, delivered on the main looper.
                    locations.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                    active = true;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        // The timeout starts only if at least one provider registered; otherwise the request fails
        // at once.
        if (active) handler.postDelayed(timeout, 20_000);
        else finish(null, "Включите геолокацию телефона и повторите проверку.");
    }

    /**
     * Clears pendingId before anything else, so later location callbacks or the timeout find
     * nothing pending. The result is dropped when nothing was pending or the activity is
     * finishing.
     */
    private void finish(Location location, String error) {
        int id = pendingId;
        pendingId = 0;
        stopLocation();
        if (id == 0 || activity.isFinishing()) return;
        JSONObject result = new JSONObject();
        try {
            result.put("platform", "android");
            if (!error.isEmpty()) result.put("error", error);
            if (wantWifi) {
                WifiManager manager = (WifiManager) activity.getApplicationContext()
                        .getSystemService(Activity.WIFI_SERVICE);
                WifiInfo info = manager == null ? null : manager.getConnectionInfo();
                String ssid = info == null ? "" : info.getSSID();
                // An unknown or missing SSID becomes empty, and the surrounding double quotes the
                // platform adds to the name are stripped, so a quoted Hall becomes Hall.
                if (ssid == null || "<unknown ssid>".equals(ssid)) ssid = "";
                if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                // Counts as connected only with a valid network id, a completed supplicant state
                // and a readable SSID.
                boolean connected = info != null
                        && info.getNetworkId() != -1
                        && info.getSupplicantState() == SupplicantState.COMPLETED
                        && !ssid.isEmpty();
                result.put("wifi_connected", connected);
                result.put("wifi_ssid", ssid);
            }
            if (location != null) {
                JSONObject coordinates = new JSONObject();
                coordinates.put("latitude", location.getLatitude());
                coordinates.put("longitude", location.getLongitude());
                coordinates.put("accuracy", location.getAccuracy());
                coordinates.put("timestamp", location.getTime());
                result.put("location", coordinates);
            }
        } catch (Exception exception) {
            // Any failure while reading Wi-Fi or location sets the error field to a generic retry
            // message. Fields already put stay in the result.
            try {
                result.put("error", "Не удалось проверить подключение. Повторите попытку.");
            } catch (Exception ignored) {
            }
        }
        // The guard in the script skips the call when the page has not defined the callback. The
        // id lets the page match the answer to its request.
        webView.evaluateJavascript("window.__itconfPresenceResult && window.__itconfPresenceResult("
                + id + "," + result.toString() + ")", null);
    }

    /**
     * Cancels the timeout and unregisters the listener. Calling it again with nothing active does
     * nothing.
     */
    private void stopLocation() {
        handler.removeCallbacks(timeout);
        LocationListener current = listener;
        listener = null;
        if (current != null && locations != null) {
            try { locations.removeUpdates(current); }
            catch (SecurityException ignored) {}
        }
    }

    /**
     * Same https host and path rule as ProgramWebViewClient.knownPage.
     */
    private boolean trustedPage() {
        Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        String host = uri.getHost(), path = uri.getPath();
        return "https".equals(uri.getScheme()) && path != null && (
                "events.example".equals(host) && path.startsWith("/mobile-program/") ||
                (("alpha.events.example".equals(host) ||
                        "beta.events.example".equals(host) ||
                        "gamma.events.example".equals(host)) &&
                        path.startsWith("/voting/")));
    }

    /**
     * Clears the pending id first so no result is sent, then stops updates and the timeout.
     */
    void destroy() {
        pendingId = 0;
        stopLocation();
    }
}
