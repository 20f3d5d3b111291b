/*
 * Sets up and supplies helpers for the local push tests. Before each test it clears the library's
 * in-memory singletons and starts the library again with local push on, as a freshly launched
 * process would. Helpers build pushes from JSON, fire scheduled alarms through Robolectric, and
 * read posted notifications and resources. Recorder implements all four delegate kinds and writes
 * each call into heard, so tests compare plain strings.
 */
package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test runs as a fresh process of an app that has started the library with local push on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LocalPushTestBase {
    Application app;
    /**
     * One line per delegate call, in call order; it starts empty in each test because JUnit makes
     * a new instance per test.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        MRGService.start(app, true);
        // _isAppActive is not among the fields newProcess clears, so it is reset here and each
        // test starts with no activity resumed.
        MRGService.instance()._isAppActive = false;
    }

    /**
     * Drops what a process holds in memory; the app's files, alarms and notifications stay.
     */
    static void newProcess() throws Exception {
        // Both classes need a static field named mInstance; if it is renamed, getDeclaredField
        // throws and every test fails in setup.
        for (Class<?> type : new Class<?>[]{MRGSLocalPushService.class, MRGSPushNotificationGrouping.class}) {
            Field field = type.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Cleared so receivers and the tap activity see no context and start the library as they
        // would in a new process.
        Field context = MRGService.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(MRGService.instance(), null);
    }

    /**
     * moreJson must be empty or start with a comma; push(3, t, ",\"title\":\"T\"") gives
     * {"id":3,"date":t,"message":"m3","icon":"icon","title":"T"}.
     */
    static MRGSPushNotification push(int id, long date, String moreJson) {
        return MRGSPushNotification.create("{\"id\":" + id + ",\"date\":" + date + ",\"message\":\"m" + id
                + "\",\"icon\":\"icon\"" + moreJson + "}");
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /**
     * Fires the scheduled alarms in time order, as Android would.
     */
    void fireAlarms() {
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Runs until no alarm is scheduled, so alarms set while earlier ones fire are fired as
        // well.
        while ((alarm = alarms().peekNextScheduledAlarm()) != null) {
            alarms().fireAlarm(alarm);
            // Firing only queues the broadcast; idling runs its receiver before the next alarm is
            // peeked.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Notification posted(int id) {
        // Null when no notification with that id is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    int resource(String name, String type) {
        // 0 when the app has no resource of that name and type.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * Records what each kind of delegate hears.
     */
    class Recorder implements MRGSPushNotificationHandler.MRGSPushNotificationDelegate,
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate,
            MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate,
            MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate {

        public void receivedNotification(int id, String title, String message, boolean isLocal) {
            heard.add("received " + id + " " + title + " " + message + " " + isLocal);
        }

        public void clickOnNotification(int id, String title, String message, boolean isLocal) {
            heard.add("click " + id + " " + title + " " + message + " " + isLocal);
        }

        public void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
            heard.add("receivedEx " + id + " " + title + " " + message + " " + payload + " " + isLocal);
        }

        public void clickOnNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
            heard.add("clickEx " + id + " " + title + " " + message + " " + payload + " " + isLocal);
        }

        public void clickOnNotificationGroup(int groupId, List<String> messages) {
            heard.add("group " + groupId + " " + messages);
        }

        public void clickOnNotificationGroup(int groupId, List<String> messages, List<MRGSMap> payloads) {
            heard.add("groupEx " + groupId + " " + messages + " " + payloads);
        }
    }
}
