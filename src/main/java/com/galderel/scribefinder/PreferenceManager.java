/*
 * Stores and reads a first-launch flag in its own private SharedPreferences file, separate from
 * the "Login" preferences. The constructor opens that file and creates one editor, which every
 * setFirstTimeLaunch call reuses.
 */
package com.galderel.scribefinder;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

        // Shared Preferences
        SharedPreferences pref;

        // Editor for Shared preferences
        SharedPreferences.Editor editor;

        // Context
        Context _context;

        // Shared pref mode
        int PRIVATE_MODE = Context.MODE_PRIVATE;

        // Shared preferences file name
        private static final String PREF_NAME = "androidhive-welcome";

        private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";

        public PreferenceManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

        public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        // commit writes synchronously, so the new value is on disk before the method returns.
        editor.commit();
    }

        public boolean isFirstTimeLaunch() {
        // Returns true until setFirstTimeLaunch has stored a value.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
}
