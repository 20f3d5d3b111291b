/*
 * Holds two pairs of callback interfaces, a basic one and an Ex one that also receives developer
 * payloads, for single notifications and for groups. The service calls the Ex method of a wrapper.
 * The wrapper forwards to whichever delegate the app set last, drops the payload arguments for a
 * basic delegate, and does nothing when none is set.
 */
package ru.pelraro.mrgservice;

import java.util.List;

/**
 * The delegates that hear of local pushes, and the wrappers through which the service calls
 * whichever kind the app set.
 */
public class MRGSPushNotificationHandler {

    public interface MRGSPushNotificationDelegate {
        void receivedNotification(int notificationId, String title, String message, boolean isLocal);

        void clickOnNotification(int notificationId, String title, String message, boolean isLocal);
    }

    public interface MRGSPushNotificationExDelegate {
        /**
         * On the tap path developerPayload is an empty map when the intent carries no payload, and
         * null when the payload text is not a JSON object.
         */
        void receivedNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal);

        void clickOnNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal);
    }

    public interface MRGSPushNotificationGroupDelegate {
        void clickOnNotificationGroup(int groupId, List<String> messages);
    }

    public interface MRGSPushNotificationExGroupDelegate {
        void clickOnNotificationGroup(int groupId, List<String> messages, List<MRGSMap> developerPayloads);
    }

    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationExDelegate {
        private MRGSPushNotificationDelegate mDelegate;
        private MRGSPushNotificationExDelegate mDelegateEx;

        /**
         * Setting one kind clears the other, so at most one field is non-null and the last setter
         * wins.
         */
        public void setDelegate(MRGSPushNotificationDelegate delegate) {
            mDelegate = delegate;
            mDelegateEx = null;
        }

        public void setDelegate(MRGSPushNotificationExDelegate delegate) {
            mDelegate = null;
            mDelegateEx = delegate;
        }

        /**
         * Example: after setDelegate(ex) and then setDelegate(basic), a call here reaches only the
         * basic delegate, without its payload map.
         */
        @Override
        public void receivedNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal) {
            if (mDelegateEx != null) {
                mDelegateEx.receivedNotification(notificationId, title, message, developerPayload, isLocal);
            } else if (mDelegate != null) {
                mDelegate.receivedNotification(notificationId, title, message, isLocal);
            }
        }

        @Override
        public void clickOnNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal) {
            if (mDelegateEx != null) {
                mDelegateEx.clickOnNotification(notificationId, title, message, developerPayload, isLocal);
            } else if (mDelegate != null) {
                mDelegate.clickOnNotification(notificationId, title, message, isLocal);
            }
        }
    }

    /**
     * Same scheme for group clicks: setting one kind clears the other.
     */
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationExGroupDelegate {
        private MRGSPushNotificationGroupDelegate mDelegate;
        private MRGSPushNotificationExGroupDelegate mDelegateEx;

        public void setDelegate(MRGSPushNotificationGroupDelegate delegate) {
            mDelegate = delegate;
            mDelegateEx = null;
        }

        public void setDelegate(MRGSPushNotificationExGroupDelegate delegate) {
            mDelegate = null;
            mDelegateEx = delegate;
        }

        @Override
        public void clickOnNotificationGroup(int groupId, List<String> messages, List<MRGSMap> developerPayloads) {
            // A basic group delegate receives only the id and the messages, for example (5, [a,
            // b]); the payload list is dropped.
            if (mDelegateEx != null) {
                mDelegateEx.clickOnNotificationGroup(groupId, messages, developerPayloads);
            } else if (mDelegate != null) {
                mDelegate.clickOnNotificationGroup(groupId, messages);
            }
        }
    }
}
