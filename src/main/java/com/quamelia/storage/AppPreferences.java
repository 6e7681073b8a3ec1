/*
 * Wraps the private "app_preferences" SharedPreferences, with one getter and one setter for each
 * stored value. Each setter uses apply(), which updates the in-memory values at once and writes to
 * disk in the background, so a read straight after a set sees the new value. Absent values read as
 * null for member number, username and password, as empty for SID and regId, as "0" for the app
 * version, and as false for both flags.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

// The app's stored state: setup, login credentials, member number, SID, app version and device registration.
public class AppPreferences
{
    private final SharedPreferences preferences;

    public AppPreferences(Context context)
    {
        // Every instance opened with this name shares one store, so separate AppPreferences
        // objects see the same values.
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public boolean isSetupDone()
    {
        return preferences.getBoolean("setupDone", false);
    }

    public void setSetupDone(boolean setupDone)
    {
        preferences.edit().putBoolean("setupDone", setupDone).apply();
    }

    public String getMemberNumber()
    {
        return preferences.getString("memberNumber", null);
    }

    public void setMemberNumber(String memberNumber)
    {
        preferences.edit().putString("memberNumber", memberNumber).apply();
    }

    public String getUsername()
    {
        return preferences.getString("username", null);
    }

    public String getPassword()
    {
        return preferences.getString("password", null);
    }

    public void updateUsernamePassword(String username, String password)
    {
        // Both keys are written in one edit, so they are stored together.
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    public void removeLoginCredential()
    {
        // Removing both keys makes getUsername and getPassword return null again, which
        // isCredentialAvailable in BasicActivity reads as no stored login.
        preferences.edit().remove("username").remove("password").apply();
    }

    public String getSID()
    {
        return preferences.getString("sid", "");
    }

    public void setSID(String sid)
    {
        preferences.edit().putString("sid", sid).apply();
    }

    /** home.plist's appVersion; "0" until known. */
    public String getAppVersion()
    {
        return preferences.getString("appVersion", "0");
    }

    public void setAppVersion(String appVersion)
    {
        preferences.edit().putString("appVersion", appVersion).apply();
    }

    public String getRegId()
    {
        return preferences.getString("regId", "");
    }

    public void setRegId(String regId)
    {
        preferences.edit().putString("regId", regId).apply();
    }

    public boolean isDeviceRegistered()
    {
        return preferences.getBoolean("deviceRegistered", false);
    }

    public void setDeviceRegistered(boolean registered)
    {
        preferences.edit().putBoolean("deviceRegistered", registered).apply();
    }

    /** An id made for this installation the first time it is asked for. */
    public String getDeviceId()
    {
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null)
        {
            // The random UUID is saved on the first call, so each later call returns the same id
            // until the app's data is cleared.
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }
}
