/*
 * Turns one page's property-list dictionary into its rows: each entry of the "elements" array
 * becomes a ScreenElement, and a missing or non-array "elements" leaves the list empty. When built
 * with home set, it also overwrites the static login page, app type, login URL and incorrect text
 * that callers read through the static getters, so the last home page parsed is the one they see.
 */
package com.quamelia.entity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

// A page read from a property list. The app-wide keys come from home.plist and are kept for the whole app.
public class Screen
{
    private static String loginPage;
    private static String appType;
    private static String loginUrl;
    /**
     * Starts empty, and a home page without "incorrectText" resets it to empty rather than null.
     */
    private static String incorrectText = "";

    private final List<ScreenElement> screenElements = new ArrayList<>();

    public Screen(NSDictionary dict, boolean home)
    {
        NSObject elements = dict.get("elements");
        if (elements instanceof NSArray)
        {
            for (NSObject element : ((NSArray) elements).getArray())
            {
                // Each entry is cast to NSDictionary, so a non-dictionary entry throws
                // ClassCastException; FileHandler catches it and treats the page as unreadable.
                screenElements.add(new ScreenElement((NSDictionary) element));
            }
        }

        if (home)
        {
            loginPage = getString(dict, "login");
            appType = getString(dict, "appType");
            loginUrl = getString(dict, "loginUrl");
            String incorrect = getString(dict, "incorrectText");
            incorrectText = incorrect == null ? "" : incorrect;
        }
    }

    public static String getString(NSDictionary dict, String key)
    {
        NSObject value = dict.get(key);
        // toJavaObject returns a String for string values, and toString() also renders other
        // values as text, e.g. an integer 3 becomes "3"; a missing key gives null.
        return value == null ? null : value.toJavaObject().toString();
    }

    public List<ScreenElement> getScreenElements()
    {
        return screenElements;
    }

    public static String getLoginPage()
    {
        return loginPage;
    }

    public static String getAppType()
    {
        return appType;
    }

    public static String getLoginUrl()
    {
        return loginUrl;
    }

    public static String getIncorrectText()
    {
        return incorrectText;
    }
}
