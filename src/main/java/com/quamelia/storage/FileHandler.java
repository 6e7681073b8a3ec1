package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Keeps the downloaded pages in the app's files, one file a page under the page's name.
public class FileHandler
{
    private static final String TAG  = "FileHandler";
    private static final String HOME = "home.plist";

    private final Context context;

    public FileHandler(Context context)
    {
        this.context = context;
    }

    /** The saved page, or null when it isn't saved. */
    public Screen getScreen(String page)
    {
        File file = new File(context.getFilesDir(), page);
        if (!file.exists())
        {
            return null;
        }
        try
        {
            return new Screen((NSDictionary) PropertyListParser.parse(file), HOME.equals(page));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not read " + page, e);
            return null;
        }
    }

    /** Saves a downloaded page when it reads as a property list; home.plist also gives the app's version. */
    public boolean saveScreen(String page, String data)
    {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        try
        {
            NSDictionary dict = (NSDictionary) PropertyListParser.parse(bytes);
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), page)))
            {
                out.write(bytes);
            }
            if (HOME.equals(page))
            {
                new Screen(dict, true);
                String appVersion = Screen.getString(dict, "appVersion");
                new AppPreferences(context).setAppVersion(appVersion == null ? "0" : appVersion);
            }
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not save " + page, e);
            return false;
        }
    }
}
