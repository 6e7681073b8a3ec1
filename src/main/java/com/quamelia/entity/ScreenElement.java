package com.quamelia.entity;

import com.dd.plist.NSDictionary;

// One row of a page: its title, its type ("landing" or a web type) and the page or URL it opens.
public class ScreenElement
{
    private final String title;
    private final String type;
    private final String typeExtra;

    public ScreenElement(NSDictionary dict)
    {
        title = Screen.getString(dict, "title");
        type = Screen.getString(dict, "type");
        typeExtra = Screen.getString(dict, "typeExtra");
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public String getTypeExtra()
    {
        return typeExtra;
    }
}
