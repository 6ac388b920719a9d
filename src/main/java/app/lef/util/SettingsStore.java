/*
 * Opens the private preferences file "settings"; callers read and write through the public
 * preferences field.
 */
package app.lef.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its private shared preferences.
 */
public class SettingsStore {
    public final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
