/*
 * Base for the app's screens: a subclass reports whether its page is already saved, shows a saved
 * page in setupData and names its background file, if it has one. setupInitialData fetches a page
 * from the server's /clients/clienta/ path on a worker thread and saves it through FileHandler. It
 * then returns to the UI thread, where it either marks setup done and calls setupData, or shows a
 * toast. handleEvent routes a tapped row: type "landing" opens LandingActivity on the page named
 * in typeExtra, and any other type opens WebViewActivity with typeExtra as the URL.
 */
package com.quamelia;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;

// What the app's screens share: loading pages from the vendor's server, and opening rows.
public abstract class BasicActivity extends AppCompatActivity
{
    protected abstract boolean hasData();

    protected abstract void setupData(String screenName);

    protected abstract String getBackgroundFileName();

    /** Downloads and saves the page in the background; shows it once loaded when asked to. */
    protected void setupInitialData(final String page, final boolean showWhenLoaded)
    {
        new Thread(() ->
        {
            String  data  = NetUtils.executeGetRequest(NetUtils.getServer() + "/clients/clienta/" + page);
            // A null body skips the save, and a body that does not parse as a property list also
            // makes saveScreen return false.
            boolean saved = data != null && new FileHandler(this).saveScreen(page, data);
            runOnUiThread(() ->
            {
                // When showWhenLoaded is false, a successful save changes nothing on screen; the
                // new file is read the next time the page is shown.
                if (saved && showWhenLoaded)
                {
                    new AppPreferences(this).setSetupDone(true);
                    setupData(page);
                }
                else if (!saved && !hasData())
                {
                    // Only a failed load with no earlier copy reaches here, so a failed refresh
                    // over saved data stays silent.
                    Toast.makeText(this, "Could not load data. Please check your connection.", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    protected void setupBackground(View view)
    {
        String fileName = getBackgroundFileName();
        if (fileName != null)
        {
            // The file name is resolved inside the app's private files directory, where
            // FileHandler also keeps the pages.
            view.setBackground(Drawable.createFromPath(new File(getFilesDir(), fileName).getPath()));
        }
    }

    protected void launchWebViewWithUrl(String url, String title, boolean external)
    {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url).putExtra("title", title));
    }

    protected void handleEvent(ScreenElement element)
    {
        if ("landing".equals(element.getType()))
        {
            startActivity(new Intent(this, LandingActivity.class)
                    .putExtra("page", element.getTypeExtra()).putExtra("title", element.getTitle()));
        }
        else
        {
            launchWebViewWithUrl(element.getTypeExtra(), element.getTitle(), false);
        }
    }

    protected boolean isCredentialAvailable()
    {
        AppPreferences appPreferences = new AppPreferences(this);
        // Both values must be stored; they are written and removed together in AppPreferences.
        return appPreferences.getUsername() != null && appPreferences.getPassword() != null;
    }
}
