package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationVersion {

    /**
     * @return the versionName of the manifest.
     */
    public static String getApplicationVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
