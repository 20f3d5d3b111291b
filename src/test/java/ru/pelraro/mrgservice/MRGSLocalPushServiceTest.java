/*
 * Checks the local push service through its public calls and the Robolectric shadows. Alarms are
 * read from the shadow alarm manager, saved entries from localPush.buf in the files folder, and
 * process restarts are simulated with newProcess. Each test starts from the base class setup, with
 * the library running and local push on.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgsdependencies.MRGSDependenciesVersion;

public class MRGSLocalPushServiceTest extends LocalPushTestBase {
    /**
     * An hour ahead, so pushes dated here always get an alarm.
     */
    private final long mHour = System.currentTimeMillis() + 3600_000L;

    /**
     * Each alarm's pending intent request code, which these tests expect to equal the push id.
     */
    private List<Integer> alarmIds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getRequestCode());
        }
        return ids;
    }

    /**
     * Reads the saved file back; the file must exist, because open returns null when it is absent.
     */
    private String saved() {
        return MRGSList.open(app.getFilesDir() + "/localPush.buf").toString();
    }

    @Test
    public void startKeepsTheAppContextAndFollowsResumedActivities() {
        assertSame(app, MRGService.getAppContext());
        // setup() drives the activity through create, start and resume, so the flag turns true,
        // and pause turns it back to false.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MRGService.instance()._isAppActive);
        activity.pause();
        assertFalse(MRGService.instance()._isAppActive);
    }

    @Test
    public void addSetsAWakeUpAlarmAtTheDateAndSavesTheEntry() {
        MRGSLocalPushService.addLocalPush(push(3, mHour, ",\"title\":\"T\""));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm must wake the device at the push's exact date, target the library's receiver
        // and carry the title as an extra.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(mHour, alarm.triggerAtTime);
        assertEquals(MRGSLocalPushBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("T", shadowOf(alarm.operation).getSavedIntent().getStringExtra("MRGSNotificationTitle"));
        assertTrue(saved().contains("\"id\":3"));
    }

    @Test
    public void aPastDateIsStoredWithoutAnAlarm() {
        // Dated a second in the past: the push is stored and found by id, but gets no alarm.
        MRGSLocalPushService.addLocalPush(push(4, System.currentTimeMillis() - 1000, ""));

        assertTrue(alarmIds().isEmpty());
        assertEquals(4, MRGSLocalPushService.getLocalPush(4).getId());
    }

    @Test
    public void withLocalPushOffNothingIsScheduledOrSaved() {
        // Starting again with false overrides the base setup, so the add leaves no alarm, no entry
        // and no file.
        MRGService.start(app, false);
        MRGSLocalPushService.addLocalPush(push(5, mHour, ""));

        assertTrue(alarmIds().isEmpty());
        assertEquals(0, MRGSLocalPushService.getAllLocalPushes().size());
        assertFalse(new File(app.getFilesDir(), "localPush.buf").exists());
    }

    @Test
    public void removeCancelsTheAlarmAndDropsEveryEntryWithTheId() {
        MRGSLocalPushService.addLocalPush(push(6, mHour, ""));
        // The same id added twice, once through the overload taking a context, makes two entries;
        // one remove drops both and cancels the alarm, leaving only push 7's.
        MRGSLocalPushService.addLocalPush(app, push(6, mHour + 1, ""));
        MRGSLocalPushService.addLocalPush(push(7, mHour, ""));

        MRGSLocalPushService.removeLocalPush(app, 6);

        assertEquals(List.of(7), alarmIds());
        assertEquals(1, MRGSLocalPushService.getAllLocalPushes().size());
        assertFalse(saved().contains("\"id\":6"));
    }

    @Test
    public void lookUpFindsEachEntryAndNullForAnUnknownId() {
        MRGSLocalPushService.addLocalPush(push(8, mHour, ",\"title\":\"Eight\""));
        MRGSLocalPushService.addLocalPush(push(9, mHour, ""));

        assertEquals("Eight", MRGSLocalPushService.getLocalPush(8).getTitle());
        assertNull(MRGSLocalPushService.getLocalPush(10));
        MRGSList all = MRGSLocalPushService.getAllLocalPushes();
        // Entries come back in the order they were added, so index 1 is push 9.
        assertEquals(9, ((MRGSPushNotification) all.get(1)).getId());
    }

    @Test
    public void aNewProcessLoadsTheSavedEntriesAndRearmsThoseAhead() throws Exception {
        MRGSLocalPushService.addLocalPush(push(11, mHour, ",\"developerPayload\":{\"k\":\"v\"}"));
        MRGSLocalPushService.addLocalPush(push(12, System.currentTimeMillis() - 1000, ""));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Cancelling every alarm leaves only the saved file, so the restart must rebuild the
        // schedule from it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            am.cancel(alarm.operation);
        }
        newProcess();
        MRGService.start(app, true);

        // Both entries are reloaded, but only 11, still ahead, is armed again, since 12's date has
        // passed; 11's payload survives the trip through the file as a nested map.
        assertEquals(2, MRGSLocalPushService.getAllLocalPushes().size());
        assertEquals(List.of(11), alarmIds());
        assertEquals("v", MRGSLocalPushService.getLocalPush(11).getDeveloperPayload().get("k"));
    }

    @Test
    public void createReturnsNullForTextThatIsNotANotification() {
        // Valid JSON that is an array, not an object, gives null.
        assertNull(MRGSPushNotification.create("[1, 2]"));
    }

    @Test
    public void areNotificationsEnabledFollowsTheSystem() {
        assertTrue(MRGSLocalPushService.areNotificationsEnabled(app));
        // The answer follows the notification manager's setting as it is at call time.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(MRGSLocalPushService.areNotificationsEnabled(app));
    }

    @Test
    public void channelsAndGroupsAreCreatedListedAndDeleted() {
        MRGSPushNotification.MRGSPushNotificationChannelsGroup group = new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
        group.Id = "news";
        group.Name = "News";
        // Created first, since the channel below names it as its group.
        MRGSLocalPushService.createNotificationChannelsGroup(app, group);
        MRGSPushNotification.MRGSPushNotificationChannel channel = new MRGSPushNotification.MRGSPushNotificationChannel();
        channel.Id = "daily";
        channel.Name = "Daily";
        channel.Group = "news";
        channel.ShouldVibrate = true;
        MRGSLocalPushService.createNotificationChannel(app, channel);

        MRGSPushNotification.MRGSPushNotificationChannel listed = MRGSLocalPushService.getNotificationChannels(app).get(0);
        // The listed channel carries the system channel's id, group, name and vibration setting
        // back in the holder's fields.
        assertEquals("daily news Daily true", listed.Id + " " + listed.Group + " " + listed.Name + " " + listed.ShouldVibrate);
        assertEquals("News", MRGSLocalPushService.getNotificationChannelsGroups(app).get(0).Name);

        NotificationChannel silent = new NotificationChannel("silent", "Silent", NotificationManager.IMPORTANCE_DEFAULT);
        silent.setSound(null, null);
        app.getSystemService(NotificationManager.class).createNotificationChannel(silent);
        // A channel made directly through the system is listed too, so the list comes from the
        // system and not only from the library's own calls.
        assertEquals(2, MRGSLocalPushService.getNotificationChannels(app).size());
        MRGSLocalPushService.deleteNotificationChannel(app, "silent");

        // Deleting the channel and then its group leaves both lists empty.
        MRGSLocalPushService.deleteNotificationChannel(app, "daily");
        MRGSLocalPushService.deleteNotificationChannelGroup(app, "news");
        assertTrue(MRGSLocalPushService.getNotificationChannels(app).isEmpty());
        assertTrue(MRGSLocalPushService.getNotificationChannelsGroups(app).isEmpty());
    }

    @Test
    public void versionConstantsAreReadable() {
        // Reads a constant from the separate dependencies package and compares it with the
        // expected text.
        assertEquals("3.8.137", MRGSDependenciesVersion.FRAMEWORK_VERSION);
    }
}
