/*
 * Robolectric tests for the developer diagnostics panel, reached through the activity's WebView as
 * the page would reach it. Each test opens the panel, feeds the page's developer-mode answer into
 * the pending JavaScript callback, and then reads the dialog's text views by caption. Fake Wi-Fi,
 * link and location data set on system-service shadows must show up as the values under the
 * matching captions.
 */
package ru.raldetra.feature.program.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeveloperDiagnosticsTest {
    private ProgramActivity activity;
    private WebView web;
    private DeveloperDiagnostics diagnostics;

    @Before
    public void start() {
        // setup() runs the full lifecycle, so onCreate has already built the WebView and
        // registered both interfaces.
        activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // The WebView is the only child that setContentView placed in the content frame.
        web = (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        diagnostics = (DeveloperDiagnostics) shadowOf(web).getJavascriptInterface("ItconfDiagnostics");
    }

    /** Calls open() and lets the page answer whether developer mode is on. */
    private AlertDialog open(String developerMode) {
        // open() first asks the page, through evaluated JavaScript, whether developer mode is on;
        // the dialog appears only after that callback returns a value.
        diagnostics.open();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(developerMode);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Depth-first walk that records every TextView's text in layout order, so a caption is
     * directly followed by its value line.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The value line shown under the given caption. */
    private static String value(AlertDialog dialog, String caption) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        // Relies on the value view coming right after its caption; if the caption is absent,
        // indexOf gives -1 and the first collected text is returned instead of failing.
        return texts.get(texts.indexOf(caption) + 1);
    }

    @Test
    public void dialogShowsWifiAndFix() throws Exception {
        // Both location permissions are granted, so the panel can read the fix without taking the
        // permission-request path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Removes the shadow's default networks so network 100 is the only one the panel can pick.
        connectivity.clearAllNetworks();
        Network network = ShadowNetwork.newInstance(100);
        connectivity.addNetwork(network, null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Hall");
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        connectivity.setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        // The address carries a /24 prefix, yet the expected value is the bare address, so the
        // panel must strip the prefix length.
        link.addLinkAddress(new LinkAddress("192.0.2.23/24"));
        link.addRoute(new RouteInfo(InetAddress.getByName("192.0.2.1")));
        connectivity.setLinkProperties(network, link);

        AlertDialog dialog = open("true");
        assertTrue(dialog.isShowing());
        assertEquals("Закрыть", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Hall", value(dialog, "Wi-Fi · название сети (SSID)"));
        assertEquals("192.0.2.23", value(dialog, "IP телефона в Wi-Fi · IPv4 / IPv6"));
        assertEquals("192.0.2.1", value(dialog, "IP шлюза Wi-Fi"));

        // A fresh elapsed-realtime stamp makes the fix look current; idling the main looper then
        // delivers it to the listener the panel registered.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(12);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // startsWith is used because more lines may follow; 55.75 is expected as 55.750000, six
        // decimals, with the accuracy of 12 on the next line.
        assertTrue(value(dialog, "Координаты · широта, долгота").startsWith("55.750000, 37.620000\nТочность: ±12 м"));
        // The test expects the not-found text for this point under the address caption.
        assertEquals("Адрес для этих координат не найден", value(dialog, "Адрес по координатам"));

        diagnostics.close();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void developerModeOffOrPageOutsideTheRuleShowsNothing() {
        // This host falls outside the accepted set, so open() must not even evaluate the
        // developer-mode script.
        web.loadUrl("https://delta.events.example/voting/1");
        diagnostics.open();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        // This host is accepted, so the page is asked, but its "false" answer must leave no dialog
        // shown.
        web.loadUrl("https://gamma.events.example/voting/1");
        open("false");
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void deniedLocationShowsPermissionText() {
        AlertDialog dialog = open("true");
        // A denied fine-location answer routed through the activity must replace the coordinates
        // value with the text asking the user to open permissions.
        activity.onRequestPermissionsResult(DeveloperDiagnostics.PERMISSION_REQUEST,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Нет разрешения на местоположение. Откройте «Разрешения».",
                value(dialog, "Координаты · широта, долгота"));
    }
}
