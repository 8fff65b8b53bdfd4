/*
 * Builds a single WebView screen that loads the conference program page and gives its scripts two
 * Java helpers, a voting presence bridge and a developer diagnostics panel, under fixed names.
 * Each helper gets this activity and the WebView. Permission answers are routed back to the helper
 * whose request code matches, and on teardown both helpers are destroyed before the WebView they
 * hold.
 */
package ru.raldetra.feature.program.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Hosts the conference's program and voting pages in a WebView. */
public final class ProgramActivity extends Activity {
    /**
     * Package-visible so tests can compare it with the URL the WebView loaded.
     */
    static final String PROGRAM_URL = "https://events.example/mobile-program/";
    private static final int NOTIFICATION_REQUEST = 450;
    private WebView webView;
    private VotingPresenceBridge presence;
    private DeveloperDiagnostics diagnostics;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed for the program page and for its scripts to call
        // the two bridges added below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new ProgramWebViewClient());
        presence = new VotingPresenceBridge(this, webView);
        diagnostics = new DeveloperDiagnostics(this, webView);
        // Page scripts reach these objects through these exact names, and the tests look the
        // objects up by the same strings, so renaming either side breaks the link.
        webView.addJavascriptInterface(presence, "ItconfPresence");
        webView.addJavascriptInterface(diagnostics, "ItconfDiagnostics");
        setContentView(webView);
        webView.loadUrl(PROGRAM_URL);
        // Reminders and live notices are posted only once notifications are allowed.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The null saved-state check means the request happens only on a fresh start, not
            // after a configuration change recreates the activity; below API 33 no runtime request
            // is made.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The results array is not read here; the helper whose PERMISSION_REQUEST matches the code
        // is only told that an answer came back, and any other code is ignored.
        if (requestCode == VotingPresenceBridge.PERMISSION_REQUEST) presence.permissionResult();
        else if (requestCode == DeveloperDiagnostics.PERMISSION_REQUEST) diagnostics.permissionResult();
    }

    @Override
    protected void onDestroy() {
        // Both helpers are torn down while the WebView they were built with still exists; the
        // WebView itself goes last, just before the superclass call.
        presence.destroy();
        diagnostics.destroy();
        webView.destroy();
        super.onDestroy();
    }
}
