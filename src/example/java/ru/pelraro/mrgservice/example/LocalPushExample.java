/*
 * Runs the library the way an app would, with Robolectric as the Android host. It starts the
 * library with local push on, sets a payload-aware delegate that prints what it hears, and
 * schedules five local pushes. It then fires every pending alarm in time order and prints the
 * posted notifications and the entries still saved. The alarm loop must come after all adds and
 * the removal, because it only fires what is scheduled at that moment.
 */
package ru.pelraro.mrgservice.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import ru.pelraro.mrgservice.MRGSLocalPushService;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSPushNotification;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler;
import ru.pelraro.mrgservice.MRGService;

/**
 * An app's use of the library, run under Robolectric as the Android host: `mvn -q -Pexample test`.
 * The app's icon is src/example/res/drawable/icon.png.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample {
    /**
     * Taken once per test instance, so every push date below is an offset from the same instant;
     * offsets are in milliseconds, so 60_000 is one minute.
     */
    private final long mNow = System.currentTimeMillis();

    /**
     * Builds the JSON object text from the id, the date and the fixed icon name, then appends
     * json, which must be further key-value pairs without braces; add(3, t, "\"title\":\"X\"")
     * yields {"id":3,"date":t,"icon":"icon","title":"X"}.
     */
    private static void add(int id, long date, String json) {
        MRGSLocalPushService.addLocalPush(MRGSPushNotification.create(
                "{\"id\":" + id + ",\"date\":" + date + ",\"icon\":\"icon\"," + json + "}"));
    }

    private static void printSaved(String when) {
        System.out.println("getAllLocalPushes " + when + ":");
        for (Object saved : MRGSLocalPushService.getAllLocalPushes()) {
            MRGSPushNotification push = (MRGSPushNotification) saved;
            System.out.println("  #" + push.getId() + " " + push.getTitle() + ": " + push.getMessage());
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        MRGService.start(app, true);
        // The Ex delegate receives the developer payload as a map; clicks are left empty because
        // nothing here taps a notification.
        MRGSLocalPushService.setDelegateEx(new MRGSPushNotificationHandler.MRGSPushNotificationExDelegate() {
            @Override
            public void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                System.out.println("delegate heard #" + id + " " + title + ": " + message + " " + payload);
            }

            @Override
            public void clickOnNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
            }
        });

        // Pushes 1 and 2 share groupId 5 and the same group texts, so they form one group.
        String chat = "\"title\":\"Chat\",\"groupId\":5,\"groupTitle\":\"Chat\",\"groupMessage\":\"New messages\"";
        add(1, mNow + 60_000, chat + ",\"message\":\"Anna: hi\"");
        add(2, mNow + 120_000, chat + ",\"message\":\"Boris: see you at eight\"");
        add(3, mNow + 180_000, "\"title\":\"Daily bonus\",\"message\":\"Your bonus is ready\",\"developerPayload\":{\"bonus\":100}");
        // Dated a minute in the past: it is still stored, but no alarm is set for it.
        add(4, mNow - 60_000, "\"title\":\"Missed\",\"message\":\"Its date has passed: no alarm\"");
        add(5, mNow + 240_000, "\"title\":\"Cancelled\",\"message\":\"Never shown\"");
        // Removed before any alarm fires, so it leaves neither an alarm nor a saved entry.
        MRGSLocalPushService.removeLocalPush(5);
        printSaved("before the alarms");

        // Android delivers each alarm's broadcast when its time comes.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
            alarms.fireAlarm(alarm);
            // Firing only queues the broadcast; idling the main looper runs the receiver before
            // the next alarm is picked.
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Only present for notifications with an inbox-style list of lines, so the lines are
            // printed only when this is not null.
            CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            System.out.println("posted #" + posted.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (lines != null ? " " + Arrays.toString(lines) : ""));
        }
        printSaved("after the alarms");
    }
}
