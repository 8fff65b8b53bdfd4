/*
 * Schedules, shows and speaks talk-start reminders. schedule and cancel add or remove an
 * AlarmManager broadcast aimed back at this receiver, keyed by the hash of the talk id. When the
 * alarm fires, onReceive posts a high-priority notification that opens ProgramActivity, plays two
 * beeps and starts a TextToSpeech engine; its onInit callback picks a Russian voice, speaks the
 * fixed phrase and shuts the engine down when done. notifyLive is a separate path that posts a
 * notification at once on its own channel, with no alarm. The textToSpeech field carries the
 * engine from onReceive to onInit on the same receiver instance.
 */
package ru.raldetra.feature.program.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

public final class ProgramReminderReceiver extends BroadcastReceiver
        implements TextToSpeech.OnInitListener {
    /**
     * Action written onto the scheduled intent and required by onReceive, so broadcasts with any
     * other action are ignored.
     */
    private static final String ACTION_SHOW_REMINDER =
            "ru.raldetra.programxml6.action.SHOW_PROGRAM_REMINDER";
    /**
     * Channel ids. Once a channel exists the system keeps its importance and vibration as first
     * created, so new settings only take effect under a new id.
     */
    private static final String CHANNEL_ID = "program_start_reminders_v431";
    private static final String LIVE_CHANNEL_ID = "tv_live_notifications_v425";
    /**
     * Extra keys shared by reminderPendingIntent, which writes them, and onReceive, which reads
     * them through value().
     */
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_ROOM = "room";
    private static final String EXTRA_TIME = "time";
    private static final String VOICE_TEXT =
            "Внимание! Через 2 минуты начинается ваш доклад.";
    private static final String NOTIFICATION_TEXT =
            "Внимание! Через 2 минуты начинается ваш доклад.";
    /**
     * Set in onReceive and read in onInit. It is null when the engine constructor threw, and
     * onInit then returns without speaking.
     */
    private TextToSpeech textToSpeech;

    /**
     * Registers a wake-up alarm at the wall-clock time atMillis. A time at or before now schedules
     * nothing, including the 0 that ProgramWebViewClient passes when the at parameter does not
     * parse. Scheduling again with the same id replaces the earlier alarm, because the
     * PendingIntent matches and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    public static void schedule(
            Context context,
            String id,
            String title,
            String room,
            String time,
            long atMillis) {
        if (atMillis <= System.currentTimeMillis()) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent intent = reminderPendingIntent(context, id, title, room, time);
        // From Android 12 exact alarms need a separate permission. Without it the alarm falls back
        // to an inexact one, which the system may deliver later than atMillis.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, intent);
            return;
        }
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, intent);
    }

    /**
     * Rebuilds the PendingIntent with empty extras. Extras take no part in PendingIntent matching,
     * so the action, component and request code from id are enough to find the alarm set by
     * schedule.
     */
    public static void cancel(Context context, String id) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent intent = reminderPendingIntent(context, id, "", "", "");
        manager.cancel(intent);
        // Cancelling the PendingIntent as well drops the system's record of it, so a later
        // schedule starts from a fresh one.
        intent.cancel();
    }

    /**
     * Posts an immediate notification. An empty title falls back to the EVENT-HUB label. The
     * notification id is requestCode(id), so a second call with the same id replaces the
     * notification shown. It also replaces a reminder posted for that id, since onReceive uses the
     * same number.
     */
    public static void notifyLive(Context context, String id, String title, String message) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call. Creating an existing channel again keeps the
        // importance it was first given.
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    LIVE_CHANNEL_ID,
                    "Оповещения EVENT-HUB",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Оперативные оповещения из TV Live");
            manager.createNotificationChannel(channel);
        }
        Intent launch = new Intent(context, ProgramActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestId = requestCode(id);
        PendingIntent content = PendingIntent.getActivity(
                context,
                requestId,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
                new Notification.Builder(context, LIVE_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title.isEmpty() ? "EVENT-HUB" : title)
                        .setContentText(message)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(content)
                        .build();
        // If the notification service is unavailable, the built notification is dropped.
        if (manager != null) manager.notify(requestId, notification);
    }

    /**
     * Runs on the main thread for the alarm broadcast. The notification is posted before the
     * blocking beeps, and the speech engine is started last because the speaking itself happens
     * later, in onInit.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_SHOW_REMINDER.equals(intent.getAction())) return;
        ensureChannel(context);
        String id = value(intent, EXTRA_ID);
        String title = value(intent, EXTRA_TITLE);
        String room = value(intent, EXTRA_ROOM);
        String time = value(intent, EXTRA_TIME);
        Intent launch = new Intent(context, ProgramActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same code that schedule used for the alarm also serves as the notification id, so a
        // repeated reminder for one talk replaces its earlier notification.
        int requestCode = requestCode(id);
        PendingIntent content = PendingIntent.getActivity(
                context,
                requestCode,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Body text: time and room joined when both are present, e.g. time "10:30" and room "Hall
        // 2" give "10:30 · Hall 2". The room alone is shown when time is empty, and a fixed prompt
        // when room is empty.
        String body = room.isEmpty() ? "Откройте «Мои доклады»" : room;
        if (!room.isEmpty() && !time.isEmpty()) body = time + " · " + room;
        Notification notification =
                new Notification.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(NOTIFICATION_TEXT)
                        .setContentText(body)
                        .setSubText("EVENT-HUB")
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentIntent(content)
                        .build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(requestCode, notification);
        // Blocks this thread for about 415 ms (235 + 180) while the two beeps play.
        playDoubleSignal();
        try {
            // The application context is used because the engine outlives this onReceive call and
            // reports back through onInit. If construction throws, no speech happens and the
            // notification stands alone.
            textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
        } catch (RuntimeException ignored) {
            textToSpeech = null;
        }
    }

    /**
     * Called by the engine once it has bound. A non-success status or a null engine ends here
     * without speaking.
     */
    @Override
    public void onInit(int status) {
        TextToSpeech engine = textToSpeech;
        if (status != TextToSpeech.SUCCESS || engine == null) return;
        try {
            // The locale is set first, so the engine still has Russian selected when the voice
            // search below finds no Russian voice.
            engine.setLanguage(new Locale("ru", "RU"));
            chooseFemaleRussianVoice(engine);
            // Slightly higher pitch and slightly slower rate than the default 1.0.
            engine.setPitch(1.08f);
            engine.setSpeechRate(0.96f);
            // The engine is shut down once the phrase is spoken or fails, releasing its binding.
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    engine.shutdown();
                }

                @Override
                public void onError(String utteranceId) {
                    engine.shutdown();
                }
            });
            // QUEUE_FLUSH drops anything queued on this new engine. The utterance id is needed for
            // the progress listener above to receive onDone or onError.
            engine.speak(
                    VOICE_TEXT,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "sqa-days-reminder");
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Scans the engine's voices for language "ru". The first voice whose lowercased name contains
     * one of the listed markers is set at once. Otherwise the first Russian voice that needs no
     * network is used. If there is none, the engine keeps its current voice. The set's iteration
     * order decides which match wins.
     */
    private static void chooseFemaleRussianVoice(TextToSpeech engine) {
        Set<Voice> voices = engine.getVoices();
        if (voices == null) return;
        Voice fallback = null;
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            if (locale == null || !"ru".equalsIgnoreCase(locale.getLanguage())) continue;
            if (fallback == null && !voice.isNetworkConnectionRequired()) fallback = voice;
            String name = voice.getName().toLowerCase(Locale.ROOT);
            if (name.contains("female") || name.contains("fem") ||
                    name.contains("woman") || name.contains("жен")) {
                engine.setVoice(voice);
                return;
            }
        }
        if (fallback != null) engine.setVoice(fallback);
    }

    /**
     * Plays two 150 ms beeps on the notification stream at volume 92 of 100, starting 235 ms
     * apart. The last 180 ms sleep lets the second tone finish before release.
     */
    private static void playDoubleSignal() {
        ToneGenerator generator = null;
        try {
            generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 92);
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            SystemClock.sleep(235L);
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            SystemClock.sleep(180L);
        } catch (RuntimeException ignored) {
        } finally {
            // Released in finally, so the tone generator is freed even when construction or
            // playback throws.
            if (generator != null) generator.release();
        }
    }

    /**
     * Builds the broadcast PendingIntent for one talk. Its request code comes from
     * requestCode(id), so different ids get separate alarms unless their hash codes are equal.
     */
    private static PendingIntent reminderPendingIntent(
            Context context,
            String id,
            String title,
            String room,
            String time) {
        Intent intent = new Intent(context, ProgramReminderReceiver.class)
                .setAction(ACTION_SHOW_REMINDER)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ROOM, room)
                .putExtra(EXTRA_TIME, time);
        return PendingIntent.getBroadcast(
                context,
                requestCode(id),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null id maps to 0. Otherwise String.hashCode is used, which may be negative; request codes
     * and notification ids accept any int.
     */
    private static int requestCode(String id) {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Missing extras read as empty strings, so callers can test isEmpty without null checks.
     */
    private static String value(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    /**
     * Called for every reminder. Vibration takes effect only when the channel is first created,
     * because an existing channel keeps its original settings.
     */
    private static void ensureChannel(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Начало выбранных докладов",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Напоминания о докладах из персональной программы");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }
}
