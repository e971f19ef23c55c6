/*
 * Writes a string into the application's manifest meta-data through Robolectric's mutable package
 * info, so code that reads meta-data sees it as if the manifest declared it.
 */
package com.welvaren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/** Puts application meta-data, as a game's manifest would hold it. */
public class MetaData {
    public static void put(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The field is null when no meta-data is declared, so a Bundle is created first.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }
}
