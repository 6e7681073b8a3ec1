/*
 * Drives the app as a user would and prints each screen. Both launches use the same app storage
 * within one run, so the second launch shows what the first one saved. After each launch it waits
 * for rows, a toast or the activity finishing, then idles a further second for late callbacks
 * before printing. print reports only the toasts and dialogs shown since its last call, using the
 * two counters; await is also used by HomeActivityTest.
 */
package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quamelia.storage.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The README's start, not a test (surefire runs it only by name: -Dtest=Launcher): launches the manifest's
 * launcher activity under Robolectric against -Dserver, a first start and a later one, prints what the screen
 * shows and what each row opens. With -Dlogin=USER:PASSWORD it answers the "Members Only Area" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    /**
     * The number of toasts and dialogs already printed; print shows only newer ones, and the login
     * wait uses them to spot a new one.
     */
    private int toastsShown;
    private int dialogsShown;

    @Test
    public void start() throws ClassNotFoundException
    {
        // Resolves the manifest's launcher activity for the package; its component names the class
        // that open instantiates.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quamelia");
        Activity activity = null;
        for (String start : new String[] { "First start", "Later start" })
        {
            System.out.println("== " + start);
            Activity home = activity = open(launch);
            ListView list = activity.findViewById(R.id.listView);
            await(() -> list.getCount() > 0 || toasts().size() > toastsShown || home.isFinishing());
            // A condition that never holds makes await simply run the looper for 1000 ms.
            await(() -> false, 1000);
            print(activity);

            // A limit of 2 keeps any colon inside the password; without the property the split
            // gives one element, so login is skipped.
            String[] login = System.getProperty("login", "").split(":", 2);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog that has a username field is treated as the login dialog.
            if (login.length == 2 && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.etUsername) != null)
            {
                ((EditText) dialog.findViewById(R.id.etUsername)).setText(login[0]);
                ((EditText) dialog.findViewById(R.id.etPassword)).setText(login[1]);
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Login counts as answered once there is a new toast, a new dialog or a stored
                // username.
                await(() -> toasts().size() > toastsShown || ShadowDialog.getShownDialogs().size() > dialogsShown
                        || new AppPreferences(home).getUsername() != null);
                System.out.println("-- after login as " + login[0] + ", stored: " + new AppPreferences(home).getUsername());
                print(activity);
            }
        }

        // Each row of the last start is tapped in turn, and the activity its intent names is
        // opened and printed.
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++)
        {
            shadowOf(list).performItemClick(i);
            System.out.println("-- tap row " + (i + 1));
            print(open(shadowOf(activity).getNextStartedActivity()));
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException
    {
        // The class comes from the intent's component, so this opens whichever activity the app
        // started.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    private void print(Activity activity)
    {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle()
                + ", subtitle: " + ((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The home layout has R.id.listView, while LandingActivity puts a bare ListView as the
        // content's first child.
        ListView list = activity.findViewById(R.id.listView) != null ? activity.findViewById(R.id.listView)
                : content.getChildAt(0) instanceof ListView ? (ListView) content.getChildAt(0) : null;
        for (int i = 0; list != null && i < list.getCount(); i++)
        {
            // Rows are rendered through the adapter, so the printed text is what the row shows,
            // which is the element's title.
            System.out.println("Row: " + ((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        if (content.getChildAt(0) instanceof WebView)
        {
            System.out.println("Web page: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
        TextView version = activity.findViewById(R.id.txtVersion);
        if (version != null) System.out.println("Version line: " + version.getText());
        for (Toast toast : toasts().subList(toastsShown, toasts().size()))
        {
            // The toast's text is read by reflection from a field of its shadow.
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        toastsShown = toasts().size();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(dialogsShown, dialogs.size()))
        {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + (dialog.isShowing() ? "" : " (closed)")
                    + (message != null && message.length() > 0 ? ": " + message : "")
                    + (dialog.findViewById(R.id.etUsername) != null ? " [Username] [Password] [OK] [Cancel]" : ""));
        }
        dialogsShown = dialogs.size();
        if (activity.isFinishing()) System.out.println("The app closed.");
    }

    private static List<Toast> toasts()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    }

    /** Runs the main looper until done, for ten seconds at most. */
    static void await(BooleanSupplier done)
    {
        // 10_000 ms checked in 20 ms steps, so at most 500 rounds.
        await(done, 10_000);
    }

    static void await(BooleanSupplier done, int millis)
    {
        // The condition is checked before each round, so a condition already true skips the loop;
        // each round idles the main looper to run posted UI callbacks, then sleeps 20 ms so worker
        // threads can progress.
        for (int waited = 0; waited < millis && !done.getAsBoolean(); waited += 20)
        {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        // A final idle runs callbacks posted during the last sleep, even when the time has run
        // out.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
