/*
 * Shows a native dialog over a WebView that reports the connected Wi-Fi network's name, its
 * IPv4/IPv6 addresses and default gateway, a fresh location fix and the address found for that
 * fix. Page JavaScript calls open and close through the bridge. open checks the page URL and the
 * page's developer-mode flag, then show builds the dialog and calls refresh. Each refresh first
 * calls stop, which bumps the generation counter and tears down the network callback, location
 * listener, timeouts and pending lookup. It then starts watchWifi and locate with the new
 * generation as a token, so callbacks from earlier runs drop out. permissionResult must run once
 * the permission prompt returns, because refresh does nothing while that prompt is pending.
 */
package ru.raldetra.feature.program.impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DeveloperDiagnostics {
    /**
     * Request code passed to requestPermissions in refresh, so the activity's permission-result
     * handler can tell this request apart.
     */
    static final int PERMISSION_REQUEST = 452;

    private final Activity activity;
    private final WebView web;
    private final ConnectivityManager connectivity;
    private final LocationManager locations;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs the blocking Geocoder lookup used before Android 13; destroy
     * shuts it down.
     */
    private final ExecutorService geocoding = Executors.newSingleThreadExecutor();
    /**
     * Non-null from show until the dismiss listener clears it; active, refresh and readWifi all
     * test it to decide whether the UI still exists.
     */
    private AlertDialog dialog;
    /**
     * Value views created by show through field; they are only written while the dialog is up.
     */
    private TextView ssid;
    private TextView ip;
    private TextView gateway;
    private TextView coordinates;
    private TextView address;
    private TextView status;
    private Runnable locationTimeout;
    private Runnable addressTimeout;
    private LocationListener locationListener;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The remembered network and SSID let a known name survive updates that carry no name, as long
     * as the same network stays connected.
     */
    private Network rememberedNetwork;
    private String rememberedSsid = "";
    /**
     * Handle to the pre-Android-13 lookup, kept so stop can cancel it.
     */
    private Future<?> legacyGeocoding;
    // Incremented on every stop; callbacks carrying an older value are ignored.
    private int generation;
    /**
     * Set once by destroy; after that open and active refuse all further work.
     */
    private boolean destroyed;
    /**
     * True between requestPermissions and permissionResult; refresh returns early meanwhile, so
     * the Refresh button does nothing during the prompt.
     */
    private boolean permissionPending;

    /**
     * Either system service may be null; watchWifi, readWifi and locationEnabled check for that
     * before use.
     */
    DeveloperDiagnostics(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    // Only the program and voting pages may open the diagnostics dialog.
    private boolean trustedPage() {
        // A null URL is parsed as an empty string, whose scheme is null, so the https test below
        // rejects it.
        Uri uri = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
        String host = uri.getHost();
        String path = uri.getPath();
        // The scheme must be exactly https, and the path checks are prefix matches, so a path
        // without the trailing slash is refused.
        if (!"https".equals(uri.getScheme()) || path == null) return false;
        return ("events.example".equals(host) && path.startsWith("/mobile-program/"))
            || (("alpha.events.example".equals(host) || "beta.events.example".equals(host)
                || "gamma.events.example".equals(host)) && path.startsWith("/voting/"));
    }

    /**
     * Bridge methods are called on a WebView background thread, so both hop to the UI thread
     * before touching views or the dialog.
     */
    @JavascriptInterface
    public void open() {
        activity.runOnUiThread(() -> {
            if (destroyed || activity.isFinishing() || !trustedPage()) return;
            // evaluateJavascript returns the JSON form of the result, so only the string "true"
            // counts; the checks are repeated because the page or activity can change before this
            // callback runs.
            web.evaluateJavascript("Boolean(typeof state !== 'undefined' && state.developerMode)", result -> {
                if ("true".equals(result) && !destroyed && !activity.isFinishing() && trustedPage()) show();
            });
        });
    }

    @JavascriptInterface
    public void close() {
        // Goes through dismiss, so the dismiss listener runs stop; with no dialog showing, stop
        // runs directly.
        activity.runOnUiThread(this::dismiss);
    }

    /**
     * Adds a small green label and a selectable value view preset to a dash, and returns the value
     * view for later updates.
     */
    private TextView field(LinearLayout root, String label) {
        TextView title = new TextView(activity);
        title.setText(label);
        title.setTextColor(Color.rgb(42, 89, 76));
        title.setTextSize(13);
        title.setPadding(0, 18, 0, 5);
        root.addView(title);
        TextView value = new TextView(activity);
        value.setText("—");
        value.setTextColor(Color.rgb(25, 35, 32));
        value.setTextSize(16);
        value.setTextIsSelectable(true);
        root.addView(value);
        return value;
    }

    private void show() {
        // A second open while the dialog is showing does nothing.
        if (dialog != null) return;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.75 that is 20 × 2.75 = 55 px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, 0, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        scroll.addView(root);
        ssid = field(root, "Wi-Fi · название сети (SSID)");
        ip = field(root, "IP телефона в Wi-Fi · IPv4 / IPv6");
        gateway = field(root, "IP шлюза Wi-Fi");
        coordinates = field(root, "Координаты · широта, долгота");
        address = field(root, "Адрес по координатам");
        status = field(root, "Состояние");
        TextView developer = field(root, "Режим разработчика");
        developer.setText("Обновление по кнопке. Адрес определяет сервис геолокации Android; для этого ему передаются координаты. Данные не сохраняются приложением. IP относится к Wi-Fi, а не к мобильной сети или VPN.");
        developer.setTextSize(13);

        // Buttons get null listeners here because AlertDialog's own handlers would dismiss the
        // dialog; the real handlers are attached after show.
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Сеть и геолокация")
            .setView(scroll)
            .setPositiveButton("Обновить", null)
            .setNeutralButton("Разрешения", null)
            .setNegativeButton("Закрыть", null)
            .create();
        // Every way of closing clears dialog before stop, so active fails for any callback that is
        // still queued.
        dialog.setOnDismissListener(ignored -> {
            dialog = null;
            stop();
        });
        dialog.show();
        // getButton only returns buttons after show; replacing the click listener keeps the dialog
        // open while it refreshes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> refresh(true));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // The dialog is dismissed before leaving for app settings, which stops all watchers;
            // the page must call open again afterwards.
            dismiss();
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
        });
        // The first refresh may prompt for location permission.
        refresh(true);
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A token is current only if no stop has run since it was captured, the dialog is still up and
     * destroy has not run.
     */
    private boolean active(int token) { return !destroyed && dialog != null && token == generation; }

    /**
     * requestPermissions is false after a permission result, so a denial shows the no-permission
     * text instead of prompting again in a loop.
     */
    private void refresh(boolean requestPermissions) {
        if (dialog == null || permissionPending) return;
        // stop increments generation before the token is read; for example, generation 3 becomes
        // 4, and callbacks still holding 3 are ignored.
        stop();
        int token = generation;
        coordinates.setText("Определение координат…");
        address.setText("Ожидание координат…");
        status.setText("Обновлено: " + DateFormat.getTimeInstance().format(new Date()));
        // Reads the current Wi-Fi state right away, before any network callback arrives.
        readWifi(null, null, null);

        // The prompt is shown only when neither location permission is held; with coarse alone,
        // the refresh goes on without asking for fine.
        if (requestPermissions
            && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)
            && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionPending = true;
            activity.requestPermissions(new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }, PERMISSION_REQUEST);
            // No watchers are registered yet; permissionResult later calls refresh(false) to start
            // them.
            return;
        }
        watchWifi(token);
        locate(token);
    }

    void permissionResult() {
        // Cleared first, because refresh returns early while the flag is set.
        permissionPending = false;
        if (dialog != null) refresh(false);
    }

    private void watchWifi(int token) {
        if (connectivity == null) return;
        // From Android 12, FLAG_INCLUDE_LOCATION_INFO is needed for the delivered capabilities to
        // carry an unredacted WifiInfo with the SSID. Both callback bodies are identical.
        networkCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new ConnectivityManager.NetworkCallback(
                ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Callbacks run on the main handler given at registration; each passes only
                    // the part it received, and readWifi queries the rest.
                    if (active(token)) readWifi(network, caps, null);
                }
                @Override public void onLinkPropertiesChanged(Network network, LinkProperties link) {
                    if (active(token)) readWifi(network, null, link);
                }
                // A lost network triggers a full rescan, because another Wi-Fi network may still
                // be connected.
                @Override public void onLost(Network lost) { if (active(token)) readWifi(null, null, null); }
            }
            : new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    if (active(token)) readWifi(network, caps, null);
                }
                @Override public void onLinkPropertiesChanged(Network network, LinkProperties link) {
                    if (active(token)) readWifi(network, null, link);
                }
                @Override public void onLost(Network lost) { if (active(token)) readWifi(null, null, null); }
            };
        // If registration throws, the callback is dropped and only manual refresh keeps the fields
        // current.
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
            connectivity.registerNetworkCallback(request, networkCallback, main);
        } catch (RuntimeException ignored) {
            networkCallback = null;
            status.setText("Автообновление сети недоступно. Используйте «Обновить».");
        }
    }

    /**
     * Picks the first network with Wi-Fi transport and no VPN transport, then fills the SSID, IP
     * and gateway views. Capabilities or link properties from a callback are used for that
     * callback's network; anything else is queried from ConnectivityManager.
     */
    private void readWifi(Network callbackNetwork, NetworkCapabilities callbackCapabilities,
                          LinkProperties callbackLink) {
        if (dialog == null) return;
        try {
            Network network = null;
            NetworkCapabilities capabilities = null;
            if (connectivity != null) {
                // If several Wi-Fi networks exist, the order from getAllNetworks decides which one
                // is shown.
                for (Network candidate : connectivity.getAllNetworks()) {
                    NetworkCapabilities candidateCaps = candidate.equals(callbackNetwork) && callbackCapabilities != null
                        ? callbackCapabilities
                        : connectivity.getNetworkCapabilities(candidate);
                    if (candidateCaps != null
                        && candidateCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !candidateCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        network = candidate;
                        capabilities = candidateCaps;
                        break;
                    }
                }
            }
            // With no Wi-Fi the memory is cleared, so a later network starts without the old name.
            if (network == null) {
                rememberedSsid = "";
                rememberedNetwork = null;
                ssid.setText("Нет подключения к Wi-Fi");
                ip.setText("—");
                gateway.setText("—");
                return;
            }
            // A different network drops the remembered name.
            if (!network.equals(rememberedNetwork)) rememberedSsid = "";
            rememberedNetwork = network;
            // Transport info only exists from Android 10; otherwise, or when it yields no name,
            // WifiManager.getConnectionInfo is tried.
            WifiInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && capabilities.getTransportInfo() instanceof WifiInfo
                ? (WifiInfo) capabilities.getTransportInfo() : null;
            WifiManager wifi = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            String name = cleanSsid(info == null ? null : info.getSSID());
            if (name.isEmpty() && wifi != null) {
                name = cleanSsid(wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID());
            }
            // The SSID is only shown while precise location is granted and enabled.
            if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) || !locationEnabled()) {
                // Without fine permission or with location off, the name is hidden even when one
                // was read.
                rememberedSsid = "";
            } else if (!name.isEmpty()) {
                // An empty read on the same network keeps the earlier name rather than replacing
                // it.
                rememberedSsid = name;
            }
            ssid.setText(rememberedSsid.isEmpty()
                ? "Wi-Fi подключён. Для SSID разрешите точное местоположение и включите геолокацию телефона."
                : rememberedSsid);

            LinkProperties link = network.equals(callbackNetwork) && callbackLink != null
                ? callbackLink : connectivity.getLinkProperties(network);
            List<String> addresses = new ArrayList<>();
            List<String> gateways = new ArrayList<>();
            if (link != null) {
                for (LinkAddress linkAddress : link.getLinkAddresses()) {
                    InetAddress raw = linkAddress.getAddress();
                    // Loopback and link-local addresses, such as IPv6 fe80:: ones, are left out;
                    // the rest are shown one per line.
                    if (!raw.isLoopbackAddress() && !raw.isLinkLocalAddress()) addresses.add(raw.getHostAddress());
                }
                for (RouteInfo route : link.getRoutes()) {
                    // Only default routes with a gateway are listed, without duplicates, so an
                    // IPv4 and an IPv6 default each get one line.
                    if (route.isDefaultRoute() && route.hasGateway()) {
                        String value = route.getGateway().getHostAddress();
                        if (!gateways.contains(value)) gateways.add(value);
                    }
                }
            }
            ip.setText(addresses.isEmpty() ? "IP ещё не назначен" : String.join("\n", addresses));
            gateway.setText(gateways.isEmpty() ? "Шлюз не предоставлен сетью" : String.join("\n", gateways));
        } catch (RuntimeException failure) {
            // Any runtime failure while reading replaces all three Wi-Fi fields.
            ssid.setText("Android не предоставил сведения о Wi-Fi");
            ip.setText("—");
            gateway.setText("—");
        }
    }

    /**
     * Returns an empty string for null or the placeholder name, and strips one pair of surrounding
     * quotes, so "\"Home\"" becomes "Home"; unquoted values pass through unchanged.
     */
    private static String cleanSsid(String value) {
        if (value == null || "<unknown ssid>".equals(value)) return "";
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    private boolean locationEnabled() {
        if (locations == null) return false;
        // From Android 9 the device-wide location switch decides; earlier, either the GPS or the
        // network provider being on counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return locations.isLocationEnabled();
        return locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Requires at least one location permission and location turned on. It listens on both
     * providers, takes the first fix that is fresh enough, and gives up after 20 seconds.
     */
    private void locate(int token) {
        if (!granted(Manifest.permission.ACCESS_COARSE_LOCATION)
            && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            coordinates.setText("Нет разрешения на местоположение. Откройте «Разрешения».");
            address.setText("Недоступен без координат");
            return;
        }
        if (!locationEnabled()) {
            coordinates.setText("Геолокация выключена. Включите её в настройках телефона.");
            address.setText("Недоступен без координат");
            return;
        }
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Fixes older than two minutes are ignored.
                long age = location == null ? -1 : SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos();
                // 120000000000 ns is 120 s; a negative age from clock mismatch is also rejected.
                // The listener check drops fixes from the second provider that arrive after the
                // first fix stopped updates.
                if (!active(token) || locationListener == null || location == null || age < 0
                    || age > 120000000000L) return;
                // Stopping here removes both provider subscriptions and cancels the 20-second
                // timeout.
                stopLocation();
                String accuracy = location.hasAccuracy()
                    ? String.format(Locale.US, "±%.0f м", location.getAccuracy()) : "не указана";
                // Locale.US keeps a dot as the decimal separator, so the coordinates read the same
                // on every device locale.
                coordinates.setText(String.format(Locale.US, "%.6f, %.6f",
                    location.getLatitude(), location.getLongitude())
                    + "\nТочность: " + accuracy
                    + "\nПолучены: " + DateFormat.getDateTimeInstance().format(new Date(location.getTime()))
                    + (granted(Manifest.permission.ACCESS_FINE_LOCATION)
                        ? "" : "\nРазрешена только приблизительная геолокация")
                    + (location.isFromMockProvider() ? "\nТестовые координаты (mock location)" : ""));
                reverseGeocode(location, token);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean started = false;
        // Both providers are asked for updates at 1000 ms with no minimum distance; a failure on
        // one provider does not stop the other.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locations.isProviderEnabled(provider)) {
                    locations.requestLocationUpdates(provider, 1000, 0,
                        locationListener, Looper.getMainLooper());
                    started = true;
                }
            } catch (RuntimeException ignored) { }
        }
        // stopLocation also removes the listener in case one registration got through before an
        // exception.
        if (!started) {
            stopLocation();
            coordinates.setText("Нет доступного провайдера геолокации");
            address.setText("Недоступен без координат");
            return;
        }
        // After 20 s without an accepted fix, updates stop and the fields explain the failure.
        locationTimeout = () -> {
            if (!active(token)) return;
            stopLocation();
            coordinates.setText("Не удалось получить свежие координаты за 20 секунд. Повторите проверку у окна или на улице.");
            address.setText("Недоступен без координат");
        };
        main.postDelayed(locationTimeout, 20000);
    }

    private void reverseGeocode(Location location, int token) {
        if (!Geocoder.isPresent()) {
            address.setText("На устройстве отсутствует сервис определения адреса");
            return;
        }
        address.setText("Определение адреса…");
        // The timeout only changes the text; a result that arrives later still replaces it, since
        // addressResult checks only the token.
        addressTimeout = () -> {
            if (active(token)) address.setText("Сервис адресов не ответил за 10 секунд. Координаты доступны выше.");
        };
        main.postDelayed(addressTimeout, 10000);
        // Addresses are requested in Russian to match the dialog text.
        Geocoder geocoder = new Geocoder(activity.getApplicationContext(), new Locale("ru"));
        try {
            // From Android 13 the lookup is asynchronous with a listener; earlier, the blocking
            // call runs on the worker thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(location.getLatitude(), location.getLongitude(),
                    1, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> list) { addressResult(token, list, false); }
                    @Override public void onError(String errorMessage) { addressResult(token, null, true); }
                });
            } else {
                legacyGeocoding = geocoding.submit(() -> {
                    try {
                        List<Address> list = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                        addressResult(token, list, false);
                    } catch (Exception failure) {
                        addressResult(token, null, true);
                    }
                });
            }
        } catch (RuntimeException failure) {
            addressResult(token, null, true);
        }
    }

    /**
     * Posts to the main thread before checking the token, because the listener and the worker
     * thread call it from other threads.
     */
    private void addressResult(int token, List<Address> results, boolean error) {
        main.post(() -> {
            if (!active(token)) return;
            if (addressTimeout != null) main.removeCallbacks(addressTimeout);
            if (error) {
                address.setText("Не удалось получить адрес. Проверьте интернет и повторите обновление.");
                return;
            }
            if (results == null || results.isEmpty()) {
                address.setText("Адрес для этих координат не найден");
                return;
            }
            Address value = results.get(0);
            List<String> lines = new ArrayList<>();
            // getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and the
            // no-text message is shown; lines are joined with commas.
            for (int i = 0; i <= value.getMaxAddressLineIndex(); i++) {
                if (value.getAddressLine(i) != null) lines.add(value.getAddressLine(i));
            }
            address.setText(lines.isEmpty() ? "Сервис не вернул текст адреса" : String.join(", ", lines));
        });
    }

    /**
     * Can be called repeatedly: it clears the timeout and the listener, and ignores errors from
     * removeUpdates.
     */
    private void stopLocation() {
        if (locationTimeout != null) main.removeCallbacks(locationTimeout);
        locationTimeout = null;
        if (locations != null && locationListener != null) {
            try { locations.removeUpdates(locationListener); } catch (RuntimeException ignored) {}
        }
        locationListener = null;
    }

    private void stop() {
        // Bumping the generation first makes every outstanding callback stale before anything is
        // torn down.
        generation++;
        // cancel(true) interrupts the worker, but a blocking lookup may still finish; its result
        // is then dropped by the token check.
        if (legacyGeocoding != null) legacyGeocoding.cancel(true);
        legacyGeocoding = null;
        stopLocation();
        if (addressTimeout != null) main.removeCallbacks(addressTimeout);
        addressTimeout = null;
        if (networkCallback != null && connectivity != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) {}
        }
        networkCallback = null;
        rememberedNetwork = null;
        rememberedSsid = "";
    }

    /**
     * With a dialog, its dismiss listener runs stop; without one, stop is called directly so
     * watchers are still released.
     */
    void dismiss() {
        AlertDialog current = dialog;
        if (current != null) current.dismiss();
        else stop();
    }

    /**
     * Marks the object dead first so queued callbacks and later open calls do nothing, then shuts
     * down the worker thread, which cannot be reused.
     */
    void destroy() {
        destroyed = true;
        dismiss();
        geocoding.shutdownNow();
    }
}
