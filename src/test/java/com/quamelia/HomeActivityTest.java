/*
 * Robolectric tests of the home screen and the screens it opens, run against a MockWebServer that
 * stands in for the vendor's server. Each test either fills the pages map with the plist bodies
 * the server should return, or saves home.plist straight into app storage through saveHome to act
 * as a later start. It then launches HomeActivity and uses Launcher.await to run the main looper
 * while background downloads finish. The dispatcher records every request so tests can check what
 * was sent, and answers 404 for any path it has no body for.
 */
package com.quamelia;

import static com.quamelia.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dd.plist.NSDictionary;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    /**
     * The path prefix that BasicActivity.setupInitialData puts before every page name.
     */
    private static final String PAGES  = "/clients/clienta/";
    private static final String NEWS   = "https://www.clienta.example/news";
    /**
     * Home page with two rows: a landing row that opens events.plist and a web row that opens
     * NEWS; saving it stores appVersion 3 in AppPreferences.
     */
    private static final String HOME   = plist(key("appType", "public") + key("appVersion", "3"),
            "Events", "landing", "events.plist", "News", "web", NEWS);
    /**
     * Landing page with no top-level keys and a single web row.
     */
    private static final String EVENTS = plist("", "Annual Meeting", "web", "https://www.clienta.example/annual");

    private final MockWebServer         server   = new MockWebServer();
    private final Map<String, String>   pages    = new HashMap<>();
    /**
     * Copy-on-write because the dispatcher adds from the server's threads while the test thread
     * reads.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Context               context  = RuntimeEnvironment.getApplication();
    private final AppPreferences        prefs    = new AppPreferences(context);

    @Before
    public void startServer() throws IOException
    {
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                requests.add(request);
                // The lookup uses the encoded path alone, so a query string does not stop a page
                // from matching.
                String body = pages.get(request.getRequestUrl().encodedPath());
                // Login requests ignore the pages map: only the one password value checked here
                // gets "Welcome", and any other gets an error paragraph.
                if (request.getPath().startsWith("/login"))
                {
                    body = "5eb65d433a752f20d1da4eb86c784c8a".equals(request.getRequestUrl().queryParameter("password"))
                            ? "Welcome" : "<p class=\"errortext\"><b>Incorrect password</b></p>";
                }
                // Paths with no body, such as /down, get 404.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // NetUtils.getServer reads this property, so page downloads and API calls all go to the
        // mock server.
        System.setProperty("server", "http://localhost:" + server.getPort());
        pages.put("/api/registerDevice", "OK");
        // The empty dictionary sets the login page, app type and login URL to null and the
        // incorrect text to empty.
        new Screen(new NSDictionary(), true); // forgets an earlier test's app-wide keys
    }

    @After
    public void stopServer() throws IOException
    {
        server.shutdown();
    }

    @Test
    public void firstStartDownloadsSavesAndShowsHomeRows()
    {
        // No saved home.plist and setup not done, so the home screen must download before it shows
        // rows; await lets the worker thread and the UI callback finish.
        pages.put(PAGES + "home.plist", HOME);
        HomeActivity activity = start();
        await(() -> rows(activity.binding.listView).size() == 2);

        assertEquals(List.of("Events", "News"), rows(activity.binding.listView));
        assertTrue(prefs.isSetupDone());
        assertEquals(2, new FileHandler(context).getScreen("home.plist").getScreenElements().size());
        // The downloaded page's appVersion of 3 is stored, while the version line is expected to
        // show 7, the same version the registration and update tests use.
        assertEquals("3", prefs.getAppVersion());
        assertEquals("Version: 7", activity.binding.txtVersion.getText().toString());
    }

    @Test
    public void laterStartShowsSavedRowsAtOnceAndRefreshesQuietly()
    {
        // The saved home has one row and the server has two, so the single saved row must show at
        // once.
        saveHome("", "Saved", "web", NEWS);
        pages.put(PAGES + "home.plist", HOME);
        HomeActivity activity = start();
        assertEquals(List.of("Saved"), rows(activity.binding.listView));

        // The quiet refresh overwrites home.plist in the background, but the list keeps the rows
        // it already shows.
        await(() -> new FileHandler(context).getScreen("home.plist").getScreenElements().size() == 2);
        assertEquals(List.of("Saved"), rows(activity.binding.listView));
    }

    @Test
    public void landingPagesAreCachedAndOpenTheirRows()
    {
        pages.put(PAGES + "home.plist", HOME);
        pages.put(PAGES + "events.plist", EVENTS);
        HomeActivity activity = start();
        // Waiting for events.plist without any tap checks that the home screen also downloads the
        // landing pages its rows name.
        await(() -> new FileHandler(context).getScreen("events.plist") != null);

        // Row 0 is Events, a landing row, so the tap must start LandingActivity.
        shadowOf(activity.binding.listView).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, LandingActivity finds events.plist already saved and
        // shows it without downloading.
        Activity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        assertEquals("Events", landing.getTitle());
        // LandingActivity's content view is the bare ListView it creates.
        ListView list = (ListView) content(landing);
        assertEquals(List.of("Annual Meeting"), rows(list));

        shadowOf(list).performItemClick(0);
        assertOpens(landing, "https://www.clienta.example/annual", "Annual Meeting");
    }

    @Test
    public void webRowsInfoAndButtonsOpenTheWebView()
    {
        // The saved home has no page on the server; only taps, the menu and the buttons are
        // checked.
        saveHome("", "Events", "landing", "events.plist", "News", "web", NEWS);
        HomeActivity activity = start();

        shadowOf(activity.binding.listView).performItemClick(1);
        assertOpens(activity, NEWS, "News");
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertOpens(activity, "https://apps.vendor.example/info/mobile_info.html", "Info");

        // Child 0 of the buttons group is the login/logout button used in the login test, so the
        // web buttons start at index 1 and must open in this order.
        ViewGroup buttons = activity.findViewById(R.id.buttons);
        String[][] opened = {
                { "https://www.clienti.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main", "Calendar" },
                { "https://www.facebook.com/clienti/", "Facebook" }, { "https://twitter.com/clienti/", "Twitter" },
                { "https://www.instagram.com/clienti/", "Instagram" } };
        for (int i = 0; i < opened.length; i++)
        {
            buttons.getChildAt(i + 1).performClick();
            assertOpens(activity, opened[i][0], opened[i][1]);
        }
    }

    @Test
    public void firstStartWithoutThePageTellsTheUser()
    {
        // With nothing in pages the download gets 404 and nothing is saved; with no saved copy,
        // setupInitialData shows its toast.
        HomeActivity activity = start();
        await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Could not load data. Please check your connection.", ShadowToast.getTextOfLatestToast());
        // Setup stays undone and the list never gets an adapter.
        assertFalse(prefs.isSetupDone());
        assertNull(activity.binding.listView.getAdapter());
    }

    @Test
    public void loginAsksUntilAcceptedAndLogoutClearsTheCredentials()
    {
        // Login keys in the saved home make the home screen ask for credentials; loginUrl points
        // at the mock server's /login path.
        saveHome(loginKeys("/login?zone=app"), "News", "web", NEWS);
        HomeActivity activity = start();
        // A wrong password gets the error paragraph, which is expected to produce this toast and
        // leave nothing stored.
        login("member", "wrong");
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());

        login("member", "secret");
        await(() -> prefs.getUsername() != null);
        assertEquals("member", prefs.getUsername());
        // The dialog count taken before the second start shows that stored credentials keep the
        // login dialog from appearing again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        ((ViewGroup) activity.findViewById(R.id.buttons)).getChildAt(0).performClick();
        // Logout clears username and password, so the next start must show the login dialog once
        // more.
        assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getUsername());
        start();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loginWithoutAnAnswerAsksAgainAndCancelClosesTheApp()
    {
        // /down has no body, so the login request gets 404; the app is expected to show a
        // different toast and a new dialog.
        saveHome(loginKeys("/down?zone=app"));
        HomeActivity activity = start();
        AlertDialog first = login("member", "secret");
        await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Could not authenticate. Please try again.", ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        // Cancel on the repeated dialog is expected to finish the activity.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceRegistersOnceAndLoginCarriesItsToken()
    {
        saveHome(loginKeys("/login?zone=app"));
        start();
        // The first start is expected to register the device and set the flag.
        await(prefs::isDeviceRegistered);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The form body is expected to carry the messaging token, the package name, app version 7
        // and this installation's stored UUID.
        assertEquals("regId=" + token + "&appId=com.quamelia&appVersion=7&deviceId=" + prefs.getDeviceId(),
                requests("/api/registerDevice").get(0).getBody().readUtf8());

        start();
        login("member", "secret");
        await(() -> prefs.getUsername() != null);
        // The second start must not register again, and the login request must carry the same
        // token as deviceID.
        assertEquals(1, requests("/api/registerDevice").size());
        assertEquals(token, requests("/login").get(0).getRequestUrl().queryParameter("deviceID"));
    }

    @Test
    public void updateIsOfferedOnlyForANewerAppVersion()
    {
        String apk = "https://apps.vendor.example/clients/clienta/app-clienta-release8.apk";
        // A browsable VIEW handler is registered for the download URL so the started intent can
        // resolve.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(apk)).addCategory(Intent.CATEGORY_BROWSABLE),
                ShadowResolveInfo.newResolveInfo("Browser", "browser", "browser.Browser"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // A saved appVersion of 8 is newer than 7, so the start must show the update toast and
        // open the download.
        saveHome(key("appType", "private") + key("appVersion", "8"));
        HomeActivity activity = start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your version of this app is not current"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(apk, intent.getDataString());

        // With 7 the toast count stays at the one from the first start and no activity is started.
        saveHome(key("appType", "private") + key("appVersion", "7"));
        HomeActivity current = start();
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(current).getNextStartedActivity());
    }

    @Test
    public void pushMessageShowsInAMessageDialog()
    {
        saveHome("");
        start();
        // A start without a "title" extra shows no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A "title" extra is expected to show in a dialog titled Message, both when the activity
        // is created and when a new intent reaches the running activity.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context, HomeActivity.class).putExtra("title", "Meeting moved")).setup();
        assertMessage("Meeting moved");
        controller.newIntent(new Intent(context, HomeActivity.class).putExtra("title", "Doors open at six"));
        assertMessage("Doors open at six");
    }

    @Test
    public void notificationPermissionIsRequested()
    {
        // Starting alone requests POST_NOTIFICATIONS and nothing else.
        HomeActivity activity = start();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    /**
     * Builds a plist from the given top-level keys and an elements array; rows come in triples of
     * title, type and typeExtra, so ("News", "web", NEWS) gives one row dictionary, and a count
     * that is not a multiple of three throws ArrayIndexOutOfBoundsException.
     */
    private static String plist(String keys, String... rows)
    {
        StringBuilder page = new StringBuilder("<plist version=\"1.0\"><dict>" + keys + "<key>elements</key><array>");
        for (int i = 0; i < rows.length; i += 3)
        {
            page.append("<dict>").append(key("title", rows[i])).append(key("type", rows[i + 1]))
                .append(key("typeExtra", rows[i + 2])).append("</dict>");
        }
        return page.append("</array></dict></plist>").toString();
    }

    /**
     * The value goes into the XML without escaping, so it must not contain characters such as < or
     * &.
     */
    private static String key(String key, String value)
    {
        return "<key>" + key + "</key><string>" + value + "</string>";
    }

    private String loginKeys(String path)
    {
        return key("login", "login=homepage") + key("loginUrl", System.getProperty("server") + path);
    }

    private void saveHome(String keys, String... rows)
    {
        // Saving home.plist as if downloaded also resets Screen's statics and the stored app
        // version, and setting setup done makes the home screen treat this as a later start.
        assertTrue(new FileHandler(context).saveScreen("home.plist", plist(keys, rows)));
        prefs.setSetupDone(true);
    }

    private HomeActivity start()
    {
        // setup() runs create, start and resume; background downloads still need await.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private List<RecordedRequest> requests(String path)
    {
        // Matches on the start of the path including its query, so "/login" also matches
        // "/login?zone=app".
        return requests.stream().filter(request -> request.getPath().startsWith(path)).collect(Collectors.toList());
    }

    private static List<String> rows(ListView list)
    {
        List<String> titles = new ArrayList<>();
        // Checking for a null adapter gives an empty list before any page is shown.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            titles.add(((ScreenElement) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static Object content(Activity activity)
    {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Fills in the latest dialog, which must be titled Members Only Area, and taps OK; the dialog
     * is returned so a caller can compare it with the next one.
     */
    private static AlertDialog login(String username, String password)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static void assertOpens(Activity from, String url, String title)
    {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // activity started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, web.getTitle());
        assertEquals(url, shadowOf((WebView) content(web)).getLastLoadedUrl());
    }

    private static void assertMessage(String message)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getTitle());
        assertEquals(message, shadowOf(dialog).getMessage());
    }
}
