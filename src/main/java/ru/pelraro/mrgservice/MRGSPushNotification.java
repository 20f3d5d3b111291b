/*
 * Wraps the map parsed from a local push's JSON text and reads each field on demand with a typed
 * lookup: numbers through _int, text through _string and objects through _map. A missing or
 * mistyped key therefore yields 0, null or an empty map instead of an exception. getJson writes
 * the same map back, so a push can be stored as text and later recreated through create. The
 * nested channel classes are plain field holders passed to and returned by the service's channel
 * calls.
 */
package ru.pelraro.mrgservice;

import java.util.Date;

/**
 * A local push, read from JSON object text; the README lists its keys.
 */
public class MRGSPushNotification {
    private final MRGSMap mData;

    /**
     * Private, so every instance comes from create and always holds a non-null map.
     */
    private MRGSPushNotification(MRGSMap data) {
        mData = data;
    }

    /**
     * Returns null for text that is not a JSON object.
     */
    public static MRGSPushNotification create(String json) {
        MRGSMap data = MRGSJson.mapWithString(json);
        return data == null ? null : new MRGSPushNotification(data);
    }

    /**
     * The JSON text that create reads back.
     */
    public String getJson() {
        return mData.asJsonString();
    }

    public int getId() {
        return _int("id");
    }

    public String getTitle() {
        return _string("title");
    }

    public String getMessage() {
        return _string("message");
    }

    /**
     * "date" is in milliseconds since the epoch; absent, it is the epoch itself.
     */
    public Date getDate() {
        // Dates in milliseconds exceed the int range, so the parser hands back a Long, and
        // longValue reads it either way; a quoted "123" is not a Number and gives the epoch.
        Object date = mData.get("date");
        return new Date(date instanceof Number ? ((Number) date).longValue() : 0);
    }

    public String getIcon() {
        return _string("icon");
    }

    public String getLargeIcon() {
        return _string("largeIcon");
    }

    public String getSound() {
        return _string("sound");
    }

    public int getBadgeNumber() {
        return _int("badgeNumber");
    }

    public int getGroupId() {
        return _int("groupId");
    }

    public String getGroupTitle() {
        return _string("groupTitle");
    }

    public String getGroupMessage() {
        return _string("groupMessage");
    }

    public int getCustomViewId() {
        return _int("customViewId");
    }

    public int getCustomGroupCounterId() {
        return _int("customGroupCounterId");
    }

    public MRGSMap getCustomImage() {
        return _map("customImage");
    }

    public MRGSMap getCustomText() {
        return _map("customText");
    }

    public MRGSMap getCutomTextStrings() {
        return _map("customTextStrings");
    }

    public MRGSMap getDeveloperPayload() {
        return _map("developerPayload");
    }

    public String getChannelId() {
        return _string("channelId");
    }

    public String getChannelName() {
        return _string("channelName");
    }

    public String getChannelGroupId() {
        return _string("channelGroupId");
    }

    public String getChannelGroupName() {
        return _string("channelGroupName");
    }

    private int _int(String key) {
        Object value = mData.get(key);
        // intValue truncates: 2.9 reads as 2, and a Long outside the int range wraps.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private String _string(String key) {
        Object value = mData.get(key);
        // Any value is turned into text, so a numeric title 5 reads as "5".
        return value == null ? null : value.toString();
    }

    private MRGSMap _map(String key) {
        Object value = mData.get(key);
        // Returns a new empty map whenever the key is absent or not an object, so callers never
        // get null, but changes made to that fresh map are not kept.
        return value instanceof MRGSMap ? (MRGSMap) value : new MRGSMap();
    }

    /**
     * Public fields the app fills before createNotificationChannel and that
     * getNotificationChannels fills when listing the system's channels.
     */
    public static class MRGSPushNotificationChannel {
        public String Id;
        public String Name;
        public String Description;
        public String Group;
        public String Sound;
        public boolean ShowLights;
        public boolean ShouldVibrate;

        @Override
        public String toString() {
            return "MRGSPushNotificationChannel{Id=" + Id + ", Name=" + Name + ", Description=" + Description
                    + ", Group=" + Group + ", Sound=" + Sound + ", ShowLights=" + ShowLights
                    + ", ShouldVibrate=" + ShouldVibrate + "}";
        }
    }

    public static class MRGSPushNotificationChannelsGroup {
        public String Id;
        public String Name;

        @Override
        public String toString() {
            return "MRGSPushNotificationChannelsGroup{Id=" + Id + ", Name=" + Name + "}";
        }
    }
}
