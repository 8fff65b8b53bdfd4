package ru.raldetra.feature.program.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ProgramReminderTest {
    /**
     * Expected both as the reminder notification's title and as the text spoken aloud.
     */
    private static final String PHRASE = "Внимание! Через 2 минуты начинается ваш доклад.";
    private WebView web;
    private Context context;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void start() {
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        web = (WebView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        context = activity.getApplicationContext();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A true result means the client consumed the link itself instead of letting the WebView
     * navigate to it.
     */
    private boolean link(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private long inTenMinutes() {
        // Ten minutes ahead (600,000 ms), comfortably in the future so the time check accepts it.
        return System.currentTimeMillis() + 600_000;
    }

    private void assertOpensProgram(Notification notification) {
        // Unwraps the pending intent to confirm that tapping the notification opens
        // ProgramActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProgramActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void scheduledReminderFiresNotificationAndSpeech() {
        long at = inTenMinutes();
        // Uri.encode turns "Hall 2" into "Hall%202"; the notification text must show it decoded
        // again.
        assertTrue(link("app://schedule?id=t1&title=Talk&room=" + Uri.encode("Hall 2")
                + "&time=10:30&at=" + at));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm must wake the device at exactly the epoch-millisecond value passed in the at
        // parameter.
        assertEquals(at, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        // Idling the main looper runs the receiver work that the fired alarm queued.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("program_start_reminders_v431", shown.getChannelId());
        assertEquals(PHRASE, shadowOf(shown).getContentTitle());
        // Time and room are joined with " · ": 10:30 and Hall 2 give "10:30 · Hall 2".
        assertEquals("10:30 · Hall 2", shadowOf(shown).getContentText());
        assertOpensProgram(shown);

        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech is only expected after the engine reports successful initialisation, so the test
        // triggers onInit by hand.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(PHRASE, shadowOf(engine).getLastSpokenText());
    }

    @Test
    public void cancelRemovesTheAlarm() {
        link("app://schedule?id=t1&room=A&at=" + inTenMinutes());
        link("app://cancel?id=t1");
        // Cancelling with the same id must remove the alarm scheduled for it.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void notifyPostsLiveNoticeWithDefaultTitle() {
        // An empty title must fall back to the default title, while the decoded message becomes
        // the text.
        assertTrue(link("app://notify?id=n1&title=&message=" + Uri.encode("Зал 3 открыт")));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("tv_live_notifications_v425", shown.getChannelId());
        assertEquals("EVENT-HUB", shadowOf(shown).getContentTitle());
        assertEquals("Зал 3 открыт", shadowOf(shown).getContentText());
        assertOpensProgram(shown);
    }

    @Test
    public void linksFromUnknownPagesAndPastTimesScheduleNothing() {
        // One millisecond in the past and a non-numeric value are both rejected even though the
        // links come from the program page.
        link("app://schedule?id=t1&at=" + (System.currentTimeMillis() - 1));
        link("app://schedule?id=t2&at=soon");
        // After leaving the program page, links are still consumed (true) but must neither
        // schedule an alarm nor post a notice.
        web.loadUrl("https://events.example/other/");
        assertTrue(link("app://schedule?id=t3&at=" + inTenMinutes()));
        assertTrue(link("app://notify?id=n1&message=x"));
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void reminderBodyAndForeignAction() {
        ProgramReminderReceiver receiver = new ProgramReminderReceiver();
        // An intent with an unrelated action must be ignored without posting anything.
        receiver.onReceive(context, new Intent("other.ACTION"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // With a time but no room, the expected body is the hint to open the user's talks rather
        // than the time alone.
        link("app://schedule?id=t1&time=10:30&at=" + inTenMinutes());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Откройте «Мои доклады»", shadowOf(shown).getContentText());
    }
}
