package ru.raldetra.feature.program.impl;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Handles app:// command URLs from the loaded pages. */
public final class ProgramWebViewClient extends WebViewClient {
    /**
     * Both overloads go to the same handler, one for the request-based callback and one for the
     * older string-based callback.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleCommand(view, request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleCommand(view, Uri.parse(url));
    }

    private boolean handleCommand(WebView view, Uri uri) {
        if (uri == null || !"app".equalsIgnoreCase(uri.getScheme())) return false;
        // Returning true consumes the command without running it when the page shown is not on the
        // accepted host and path list.
        if (!knownPage(view)) return true;
        Context context = view.getContext().getApplicationContext();
        String command = uri.getHost();
        String id = query(uri, "id");
        if ("schedule".equalsIgnoreCase(command)) {
            // A missing or non-numeric at becomes 0, which schedule treats as a past time and
            // ignores.
            ProgramReminderReceiver.schedule(
                    context,
                    id,
                    query(uri, "title"),
                    query(uri, "room"),
                    query(uri, "time"),
                    parseLong(query(uri, "at")));
        } else if ("cancel".equalsIgnoreCase(command)) {
            ProgramReminderReceiver.cancel(context, id);
        } else if ("notify".equalsIgnoreCase(command)) {
            ProgramReminderReceiver.notifyLive(
                    context,
                    id,
                    query(uri, "title"),
                    query(uri, "message"));
        }
        // Unknown commands are also consumed and do nothing.
        return true;
    }

    /**
     * Accepts only https pages: the events.example host under /mobile-program/, or the alpha, beta
     * or gamma subdomain under /voting/. Because && binds tighter than ||, each host is paired
     * with its own path prefix.
     */
    private static boolean knownPage(WebView view) {
        String url = view.getUrl();
        Uri uri = Uri.parse(url == null ? "" : url);
        String host = uri.getHost(), path = uri.getPath();
        return "https".equals(uri.getScheme()) && path != null && (
                "events.example".equals(host) && path.startsWith("/mobile-program/") ||
                (("alpha.events.example".equals(host) ||
                        "beta.events.example".equals(host) ||
                        "gamma.events.example".equals(host)) &&
                        path.startsWith("/voting/")));
    }

    private static String query(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value == null ? "" : value;
    }

    /**
     * An empty string also maps to 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }
}
