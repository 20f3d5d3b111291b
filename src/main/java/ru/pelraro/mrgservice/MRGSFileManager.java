/*
 * Gives the app's private files folder with a trailing separator, so callers append a file name
 * such as localPushGroups.buf directly.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import java.io.File;

public class MRGSFileManager {

    /**
     * The app's private files folder, ending in a separator.
     */
    public static String getWritableAppPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }
}
