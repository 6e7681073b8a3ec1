/*
 * Gives the home layout's views as fields: inflate builds layout/activity_home without a parent
 * and looks up the background image, list, banner web view and version text once. The layout's
 * root must be a RelativeLayout, or the cast in inflate throws.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamelia.R;

// Written in the shape that view binding generates for layout/activity_home (no Gradle plugin here).
public final class ActivityHomeBinding
{
    public final RelativeLayout mainLayout;
    public final ImageView      bgImage;
    public final ListView       listView;
    public final WebView        bannerWebView;
    public final TextView       txtVersion;

    private ActivityHomeBinding(RelativeLayout root)
    {
        mainLayout = root;
        // findViewById returns null for an id the layout lacks, which leaves that field null.
        bgImage = root.findViewById(R.id.bgImage);
        listView = root.findViewById(R.id.listView);
        bannerWebView = root.findViewById(R.id.bannerWebView);
        txtVersion = root.findViewById(R.id.txtVersion);
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater)
    {
        // With a null parent and attachToRoot false, the root is not added to any container and
        // its layout params are not resolved against one.
        return new ActivityHomeBinding((RelativeLayout) inflater.inflate(R.layout.activity_home, null, false));
    }

    public RelativeLayout getRoot()
    {
        return mainLayout;
    }
}
