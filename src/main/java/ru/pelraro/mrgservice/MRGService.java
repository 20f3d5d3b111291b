/*
 * Holds the process-wide state the rest of the library reads: the application context, whether
 * local push is on, and whether one of the app's activities is resumed. Receivers and the tap
 * activity call start themselves when the context is still null, since they may run in a fresh
 * process.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The library's entry point: the app calls start once, then uses MRGSLocalPushService.
 */
public class MRGService {
    private static final MRGService mInstance = new MRGService();
    private Context mAppContext;

    /**
     * With false, an added push gets no alarm and no saved entry.
     */
    boolean _isLocalPushEnabled;
    /**
     * True while one of the app's activities is resumed.
     */
    boolean _isAppActive;

    static MRGService instance() {
        return mInstance;
    }

    static Context getAppContext() {
        return mInstance.mAppContext;
    }

    /**
     * Keeps the application context, turns local push on or off, and follows whether one of the
     * app's activities is resumed.
     */
    public static void start(Context context, boolean localPushEnabled) {
        MRGSLog.v("MRGService start, local push enabled: " + localPushEnabled);

        // The application context is kept rather than the caller's, so an activity or receiver
        // passed here is not held.
        mInstance.mAppContext = context.getApplicationContext();
        mInstance._isLocalPushEnabled = localPushEnabled;

        ((Application) mInstance.mAppContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                mInstance._isAppActive = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                mInstance._isAppActive = false;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
