/*
 * Screen for a "landing" row: it uses a bare ListView as its whole content, takes its title from
 * the intent's "title" extra and shows the page named by the "page" extra. A saved copy is shown
 * at once; otherwise setupInitialData downloads it and calls setupData once it is saved.
 */
package com.quamelia;

import android.os.Bundle;
import android.widget.ListView;

import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.FileHandler;

// Lists the rows of a landing page; they open as the home screen's rows do.
public class LandingActivity extends BasicActivity
{
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        setTitle(getIntent().getStringExtra("title"));
        // Taps go through BasicActivity.handleEvent, so rows here open landing pages or web views
        // just as the home screen's rows do.
        listView.setOnItemClickListener((parent, view, position, id) ->
                handleEvent((ScreenElement) parent.getItemAtPosition(position)));

        String page = getIntent().getStringExtra("page");
        if (hasData())
        {
            setupData(page);
        }
        else
        {
            setupInitialData(page, true);
        }
    }

    @Override
    protected boolean hasData()
    {
        return new FileHandler(this).getScreen(getIntent().getStringExtra("page")) != null;
    }

    @Override
    protected void setupData(String screenName)
    {
        // This runs after hasData has found the file or after a save has succeeded.
        Screen screen = new FileHandler(this).getScreen(screenName);
        listView.setAdapter(new ScreenAdapter(this, screen.getScreenElements()));
        setupBackground(listView);
    }

    @Override
    protected String getBackgroundFileName()
    {
        // With no file name, setupBackground leaves the list's background unchanged.
        return null;
    }
}
