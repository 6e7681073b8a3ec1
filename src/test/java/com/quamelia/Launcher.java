package com.quamelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The README's start, not a test (surefire runs it only by name: -Dtest=Launcher): launches the manifest's
 * launcher activity under Robolectric against -Dserver twice, a first start and a later one, and prints what
 * the screen shows. With -Dlogin=USER:PASSWORD it answers the "Members Only Area" dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    private int toastsShown;
    private int dialogsShown;

    @Test
    public void start() throws ClassNotFoundException
    {
        for (String start : new String[] { "First start", "Later start" })
        {
            System.out.println("== " + start);
            Activity activity = launch();
            await(() -> rows(activity).length() > 0 || toasts().size() > toastsShown || activity.isFinishing());
            await(() -> false, 1000);
            print(activity);

            String login = System.getProperty("login");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (login != null && dialog != null && dialog.isShowing() && dialog.findViewById(R.id.etUsername) != null)
            {
                ((EditText) dialog.findViewById(R.id.etUsername)).setText(login.split(":", 2)[0]);
                ((EditText) dialog.findViewById(R.id.etPassword)).setText(login.split(":", 2)[1]);
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                await(() -> toasts().size() > toastsShown || ShadowDialog.getShownDialogs().size() > dialogsShown
                        || new AppPreferences(activity).getUsername() != null);
                System.out.println("-- after login as " + login.split(":")[0] + ", stored credentials: "
                        + new AppPreferences(activity).getUsername());
                print(activity);
            }
        }
    }

    private static Activity launch() throws ClassNotFoundException
    {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quamelia");
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    private void print(Activity activity)
    {
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Subtitle: " + Objects.toString(((AppCompatActivity) activity).getSupportActionBar().getSubtitle(), "(none)"));
        System.out.print(rows(activity));
        TextView version = activity.findViewById(R.id.txtVersion);
        System.out.println("Version line: " + version.getText());
        for (Toast toast : toasts().subList(toastsShown, toasts().size()))
        {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        toastsShown = toasts().size();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(dialogsShown, dialogs.size()))
        {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("Dialog: " + shadowOf(alert).getTitle() + (alert.isShowing() ? "" : " (closed)")
                    + (shadowOf(alert).getMessage() != null && shadowOf(alert).getMessage().length() > 0
                        ? ": " + shadowOf(alert).getMessage() : "")
                    + (alert.findViewById(R.id.etUsername) != null ? " [Username] [Password] [OK] [Cancel]" : ""));
        }
        dialogsShown = dialogs.size();
        System.out.println(activity.isFinishing() ? "The app closed." : "");
    }

    private static String rows(Activity activity)
    {
        ListView list = activity.findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            rows.append("Row: ").append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('\n');
        }
        return rows.toString();
    }

    private static List<Toast> toasts()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    }

    /** Runs the main looper until done, for ten seconds at most. */
    static void await(BooleanSupplier done)
    {
        await(done, 10_000);
    }

    static void await(BooleanSupplier done, int millis)
    {
        for (int waited = 0; waited < millis && !done.getAsBoolean(); waited += 20)
        {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
