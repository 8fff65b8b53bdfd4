/*
 * Checks that starting the activity loads the program URL into a JavaScript-enabled WebView that
 * uses ProgramWebViewClient and exposes both bridge objects under their names.
 */
package ru.raldetra.feature.program.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {
    @Test
    public void startShowsProgramPageWithBothInterfaces() {
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        // Compared with a literal rather than PROGRAM_URL, so an accidental change to the constant
        // also fails this test.
        assertEquals("https://events.example/mobile-program/", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getWebViewClient() instanceof ProgramWebViewClient);
        assertTrue(shadow.getJavascriptInterface("ItconfPresence") instanceof VotingPresenceBridge);
        assertTrue(shadow.getJavascriptInterface("ItconfDiagnostics") instanceof DeveloperDiagnostics);
    }
}
