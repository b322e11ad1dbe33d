package com.cyrezo.mp3;

import android.content.Context;

/**
 * The app's name, for texts that name the app.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's name.
     */
    static int getDefaultColor(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /**
     * The text of the name resource given by {@link #getDefaultColor}.
     */
    static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
