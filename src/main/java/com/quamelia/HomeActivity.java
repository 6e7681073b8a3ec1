/*
 * Builds the home screen from the cached home.plist screen description, fills a list whose taps go
 * to the base activity's event handling, and runs the app's startup network work. onCreate lays
 * out the background and list, chooses between setupData and setupInitialData from the setup flag
 * in AppPreferences, shows push-message alerts, and may open a login dialog. The login runs
 * checkForAuthentication on a worker thread, which posts result codes 1, 2 or 3 to the handler
 * field so the follow-up runs on the thread that created the activity. Other background work
 * (member number, session ID, Firebase token registration, update check) also stores its results
 * in AppPreferences.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.databinding.ActivityHomeBinding;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RetrofitError;

public class HomeActivity extends BasicActivity
{
    /**
     * Log tag shared by the login, registration and update-check messages below.
     */
    private static final String TAG = "HomeActivity";
    /**
     * "Y" or "N" flag of the form that getVersionNumber tests before opening a download page.
     */
    public String versionfetched             = "N";
    public String externalRegistrationId;
    public int    versionNumberfromDB;
    ActivityHomeBinding binding;
    /**
     * Request code passed with the notification permission request in onCreate.
     */
    int REQUEST_CODE_NOTIFICATION_PERMISSION = 123;
    private ScreenAdapter adapter;

    /**
     * Screen file names already visited by cachePage; created on first use so repeated setupData
     * calls share one set.
     */
    private Set<String> pages;
    private String url;
    /**
     * Receives the login outcome from the worker thread in checkForAuthentication. It is created
     * with the activity, so its callbacks run on that thread and may show toasts and dialogs. Code
     * 1 means the server accepted the login, 2 means the reply contained the incorrect-login
     * marker, and 3 means no reply came back.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Each code returns after its callback, so one message never triggers two outcomes.
            if (msg.what == 3)
            {
                couldNotAuthenticate();
                return;
            }

            if (msg.what == 2)
            {
                authenticationFailed();
                return;
            }

            if (msg.what == 1)
            {
                authenticationOK();
                return;
            }
        }
    };

    private int nbrAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // binding must be inflated before loadClientBackground and moveListViewDown, because both
        // write to its views.
        super.onCreate(savedInstanceState);
        binding = ActivityHomeBinding.inflate(getLayoutInflater());
        FirebaseAnalytics.getInstance(this);
        setContentView(binding.getRoot());
        loadClientBackground();

        // Pushes the list 250 dp down, below the top area of the layout.
        moveListViewDown();

        AppPreferences appPreferences = new AppPreferences(this);

        // With setup already recorded, the cached home screen is drawn right away before
        // setupInitialData runs with false; otherwise only the background is drawn and
        // setupInitialData gets true.
        if (appPreferences.isSetupDone())
        {
            setupData("home.plist");

            setupInitialData("home.plist", false);
        }
        else
        {
            setupInitialData("home.plist", true);
            setupBackground(binding.mainLayout);
        }

        // A launch from a push notification carries its text under the "title" extra, shown here
        // in a modal alert.
        if (getIntent() != null)
        {
            if (getIntent().getExtras() != null)
            {
                if (getIntent().getExtras().containsKey("title"))
                {
                    String message = getIntent().getExtras().getString("title");
                    Log.d(getClass().getName(), "Push message: " + message);
                    promptAlert(message);
                }
            }
        }

        // The member-number lookup runs only when the client name literal contains the listed
        // name.
        if ("clienta".toLowerCase().contains("clientb")){
            checkForMemberNumber();
        }

        //Prompt for Credentials for some sites.
        if ("clienta".equalsIgnoreCase("clientd") ||
            "clienta".equalsIgnoreCase("cliente") ||
            "clienta".equalsIgnoreCase("clientf") ||
            "clienta".equalsIgnoreCase("testsite016"))
        {
            if (!isCredentialAvailable())
            {
                promptForCredentials();
            }
        }
        // A login page setting of exactly "login=homepage" also forces the dialog when credentials
        // are missing; both checks may open it.
        String loginPage = Screen.getLoginPage();

        if (loginPage != null && loginPage.equals("login=homepage") && !isCredentialAvailable())
        {
            promptForCredentials();
        }

        // Get Firebase token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task ->
                {
                    // Only a successful, non-null token reaches the backend; a failure just prints
                    // its exception and nothing is retried here.
                    if (task.isSuccessful() && task.getResult() != null)
                    {
                        String token = task.getResult();
                        sendRegistrationIdToBackend(token);
                    }
                    else
                    {
                        Exception exception = task.getException();
                        if (exception != null)
                        {
                            exception.printStackTrace();
                        }
                    }
                });

        // Check and request notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // From Android 13 notifications need a runtime grant. The request is sent only when
            // the system says no rationale should be shown, so after one denial that marks a
            // rationale, no request is made here.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
            {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.POST_NOTIFICATIONS))
                {
                    ActivityCompat.requestPermissions(this,
                            new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                            REQUEST_CODE_NOTIFICATION_PERMISSION);
                }
            }
        }
    }

    /**
     * A notification tapped while this activity already exists arrives here instead of in
     * onCreate, so the same "title" handling is repeated.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent != null)
        {
            if (intent.getExtras() != null)
            {
                if (intent.getExtras().containsKey("title"))
                {
                    String message = intent.getExtras().getString("title");
                    Log.d(getClass().getName(), "Push message: " + message);
                    promptAlert(message);
                }
            }
        }
    }

    /**
     * Reports cached data as present once setup is marked done in AppPreferences.
     */
    @Override
    protected boolean hasData()
    {
        return new AppPreferences(this).isSetupDone();
    }

    /**
     * Builds the list from the home.plist screen elements and wires taps to handleEvent with the
     * tapped element.
     */
    private void setupUI()
    {
        FileHandler fileHandler = new FileHandler(this);
        Screen      screen      = fileHandler.getScreen("home.plist");
        adapter = new ScreenAdapter(this, screen.getScreenElements());

        // ---- Convention entry visibility
        String clientName = "clienta";
        // Convention row handling for one client. If the stored member number equals the delegate
        // label, the row stays. With another member number, the row at removeIndex (0 unless set
        // earlier) is removed. With no member number, the row at its own position is removed and
        // that position is remembered.
        if (clientName.equalsIgnoreCase("clientc"))
        {
            List<ScreenElement> screenElements = screen.getScreenElements();
            int index = 0;
            int removeIndex = 0;
            for (ScreenElement elementRow : screenElements)
            {
                if (elementRow.getTitle().equalsIgnoreCase("54th Regular Convention"))
                {
                    //Check memberNumber
                    AppPreferences appPreferences = new AppPreferences(this);
                    String memberNumber = appPreferences.getMemberNumber();
                    if (memberNumber != null && !memberNumber.isEmpty()){
                        if (memberNumber.equalsIgnoreCase("2026 Convention Delegates")){
                            removeIndex = 0;
                        }
                        else{
                            screenElements.remove(removeIndex);
                        }
                    }
                    else{
                        screenElements.remove(index);
                        removeIndex = index;
                    }
                }
                // index counts every element visited, so it matches the row's position in the list
                // at the time of the check.
                index++;
            }
        }
        binding.listView.setAdapter(adapter);
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The tapped position is mapped back to its ScreenElement through the adapter, so
                // it follows the adapter's current list.
                ScreenElement eachRow = adapter.getItem(i);
                handleEvent(eachRow);
            }
        });
        // Shows a banner web view only for the matching client; otherwise the banner keeps its
        // layout visibility.
        if ( "clienta".equalsIgnoreCase( "clientg" )){
            binding.bannerWebView.loadUrl( "http://apps.vendor.example/clients/clientg/banner2.gif" );
            binding.bannerWebView.setVisibility( View.VISIBLE );
        }

    }

    @Override
    protected void setupData(String screenName)
    {
        setupBackground(binding.mainLayout);
        // Only the home screen rebuilds the list; every screen name still goes through cachePage.
        if (screenName.equals("home.plist"))
        {
            setupUI();
        }

        // Walks the screen tree from this page so linked landing pages are loaded or requested
        // ahead of use.
        cachePage(screenName);
        String appType = Screen.getAppType();
        // Both the update check and the version label need an app type; with none, neither runs.
        if (appType != null)
        {
          // Only private apps check for an update, comparing the version stored in preferences
          // with the installed build.
          if (appType.equals("private"))
            {
                checkForAppUpdate(new AppPreferences(HomeActivity.this).getAppVersion());
            }
            try
            {
                // Shows the installed version code, for example "Version: 12", in list text
                // colour; if the package lookup fails the label is left unchanged.
                int versionCode = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

                binding.txtVersion.setText("Version: " +versionCode);
                TextView versionTextView = findViewById( R.id.txtVersion );
                versionTextView.setTextColor( getResources().getColor( R.color.list_view_text_color ) );
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Depth-first visit of landing links. pages.add returns false for a name already seen, so
     * pages that link to each other, such as A to B to A, stop after one visit each. A page with
     * no cached screen goes to setupInitialData with false instead of being expanded.
     */
    private void cachePage(String page)
    {
        if (pages == null)
        {
            pages = new HashSet<>();
        }

        if (pages.add(page))
        {
            FileHandler fileHandler = new FileHandler(this);
            Screen      screen      = fileHandler.getScreen(page);
            if (screen == null)
            {
                setupInitialData(page, false);
            }
            else
            {
                for (ScreenElement element : screen.getScreenElements())
                {
                    // Only "landing" elements lead to further screens, and their extra value is
                    // taken as the next screen file name.
                    if (element.getType().equals("landing"))
                    {
                        cachePage(element.getTypeExtra());
                    }
                }
            }
        }
    }


    //Menu Creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //Inflating menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The info item opens the info page in the in-app web view; every item still goes to the
        // superclass.
        if (menuItem.getItemId() == R.id.action_info)
        {
           showInfoScreen();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    //Info Menu
    private void showInfoScreen()
    {
        launchWebViewWithUrl("https://apps.vendor.example/info/mobile_info.html", "Info", false);
    }

    // Member number query
    private void checkForMemberNumber()
    {
        // Runs only for the listed member-number clients and only after a username is stored.
        AppPreferences appPreferences = new AppPreferences(HomeActivity.this);
        String clientName = "clienta";
        boolean memberNumberClient = clientName.equalsIgnoreCase("CLIENTB") ||
                clientName.equalsIgnoreCase("CLIENTB32") ||
                clientName.equalsIgnoreCase("CLIENTB14") ||
                clientName.equalsIgnoreCase("clientc");

        if (memberNumberClient && appPreferences.getUsername() != null && !appPreferences.getUsername().isEmpty()){
            //Check for Member Number.
            String memberNumber = appPreferences.getMemberNumber();
            // A missing or empty member number starts the background fetch; a stored one is shown
            // as the action bar subtitle straight away.
            if (memberNumber == null || memberNumber.isEmpty()){
                memberNumberFetch.execute((Void) null);
            }
            else{
                getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
            }
        }
    }

    //Prompting for Credential
    private void promptForCredentials()
    {
        // Dialog that cannot be dismissed by tapping outside: OK submits, Cancel closes the
        // activity.
        AppPreferences appPreferences = new AppPreferences(HomeActivity.this);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Members Only Area");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // AlertDialog custom layout
        View view = inflater.inflate(R.layout.dialog_credentials, null);
        alertBuilder.setView(view);

        final EditText etUsername = view.findViewById(R.id.etUsername);
        final EditText etPassword = view.findViewById(R.id.etPassword);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The stored registration ID is sent as the device ID with the login.
                String regId    = appPreferences.getRegId();
                // Spaces become %20 because the values are later placed straight into a query
                // string.
                String username = etUsername.getText().toString().replaceAll(" ", "%20");
                String password = etPassword.getText().toString().replaceAll(" ", "%20");
                checkForAuthentication(username, password, regId);
            }
        };

        alertBuilder.setPositiveButton("OK", dialogClickListener);
        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Leaving the login closes this screen, since members-only content stays hidden
                // without credentials.
                finish();
            }
        });
        alertBuilder.setCancelable(false);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Fetches the member number once in the background and hands it to updateMemberNumber on the
     * UI thread.
     */
    private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>()
    {
        @Override
        protected String doInBackground(Void... params)
        {
            String         response       = null;
            String         membernbr      = "";
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            // Chooses the login URL by comparing the client name with each candidate; later
            // matches overwrite earlier ones and no match leaves an empty template.
            String         url            = "clienta".equalsIgnoreCase("CLIENTB") ? "https://www.clientb.example/app/user.cfm?action=applogin&username=%s&password=%s" : "";
            url = "clienta".equalsIgnoreCase("CLIENTB32") ? "https://www.clientb32.example/app/user.cfm?action=applogin&username=%s&password=%s" : url;
            url = "clienta".equalsIgnoreCase("CLIENTB14") ? "https://www.clientb14.example/app/user.cfm?action=applogin&username=%s&password=%s" : url;
            url =
                "clienta".equalsIgnoreCase("clientc") ? "https://www.clientc.example/app/user.cfm?action=applogin&username=%s&password=%s" : url;
            // Fills the two %s slots with the stored username and the MD5 of the stored password.
            String fullUrl = String.format(url, appPreferences.getUsername(), StringUtils.getMD5(appPreferences.getPassword()));
            response = NetUtils.executeGetRequest(fullUrl);
            if (response != null)
            {
                if ("clienta".equalsIgnoreCase("CLIENTB"))
                {
                    // The member number is the text after the last comma; with no comma
                    // lastIndexOf gives -1, so index 0 keeps the whole reply.
                    int index = response.lastIndexOf(',') + 1;
                    membernbr = response.substring(index);
                }
                if ("clienta".equalsIgnoreCase("CLIENTB32"))
                {
                    int index = response.lastIndexOf(',') + 1;
                    // A trailing '|' ends the number, for example "a,b,4521|" gives index 4 and
                    // end 8, so "4521"; with no '|' the text runs to the end.
                    int end   = response.lastIndexOf('|');
                    membernbr = end > 0 ? response.substring(index, end) : response.substring(index);
                }
                if ("clienta".equalsIgnoreCase("CLIENTB14"))
                {
                    int    index = response.lastIndexOf(',') + 1;
                    int    end   = response.lastIndexOf('|');
                    membernbr = end > 0 ? response.substring(index, end).replace("|", "") : response.substring(index);
                }
                if ("clienta".equalsIgnoreCase("clientc"))
                {
                    int    index = response.lastIndexOf(',') + 1;
                    int    end   = response.lastIndexOf('|');
                    return end > 0 ? response.substring(index, end).replace("|", "") : response.substring(index);
                }
                return membernbr;
            }
            // With no reply, null is passed on, so updateMemberNumber stores null and the subtitle
            // reads "Member#: null".
            return null;
        }

        @Override
        protected void onPostExecute(String membernumber)
        {
            super.onPostExecute(membernumber);
            updateMemberNumber(membernumber);
        }
    };

    //Credential check - Standard
    private void checkForAuthentication(String username, String password, String deviceID)
    {
        // Login check run off the main thread because NetUtils.executeGetRequest blocks; the
        // outcome goes back only through handler messages.
        AppPreferences appPreferences = new AppPreferences(HomeActivity.this);
        Thread         thread         = new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                final String loginUrl = Screen.getLoginUrl();
                // The password is sent as an MD5 hash, except for the client whose branch sends it
                // as typed.
                String passwordHash = "clienta".equalsIgnoreCase( "clientf" ) ? password : StringUtils
                    .getMD5( password );
                // Adds the login action, credentials and device ID to the configured login URL.
                String urlPlusSID = loginUrl + "&action=applogin&username=" + username.trim() + "&password="
                    + passwordHash.trim() + "&deviceID=" + deviceID;
                Log.i( TAG, "Login URL: " + loginUrl );

                // For this client a fresh session ID is requested first. sidFetch runs
                // asynchronously and is not awaited, so the URL built below uses whatever SID
                // preferences hold at this moment.
                if ( "clienta".equalsIgnoreCase( "clientf" ) ) {
                    String freshSIDUrl = "https://www.clientf.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&" +
                        "username=" + username.trim() + "&password=" + password.trim() ;
                    sidFetch.execute( freshSIDUrl );
                    if ( loginUrl.contains( "SID=" ) ) {
                        urlPlusSID = loginUrl + appPreferences.getSID();
                    }
                }
                final String responseData = NetUtils.executeGetRequest(urlPlusSID);
                String incorrectText = Screen.getIncorrectText();
                // An empty marker from the screen settings falls back to "Incorrect" or
                // "<b>Incorrect", chosen by client name.
                if (incorrectText.length() < 1)
                {
                    if("clienta".equalsIgnoreCase("cliente") || "clienta".equalsIgnoreCase("clienth"))
                        incorrectText = "Incorrect";
                    else
                        incorrectText = "<b>Incorrect";

                }
                if (responseData != null)
                {
                    // A reply is a rejection only when it contains both "errortext" and the
                    // marker; any other non-null reply counts as success.
                    if (responseData.contains("errortext") && responseData.contains(incorrectText))
                    {
                        handler.sendEmptyMessage(2);
                        return;
                    }
                    // Credentials are saved before success is posted, so later requests such as
                    // the member-number fetch can read them.
                    new AppPreferences(getApplicationContext()).updateUsernamePassword(username, password);
                    handler.sendEmptyMessage(1);
                    return;
                }

                // A null reply, taken as a network failure, sends code 3.
                handler.sendEmptyMessage(3);
            }
        };
        thread.start();
    }

    private void authenticationOK()
    {
        AppPreferences appPreferences = new AppPreferences(HomeActivity.this);
        appPreferences.getUsername();
        appPreferences.getPassword();
    }

    /**
     * Both failure paths show a toast and reopen the dialog, so the user stays in the loop until a
     * login succeeds or they cancel.
     */
    private void authenticationFailed()
    {
        Toast.makeText(this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    private void couldNotAuthenticate()
    {
        Toast.makeText(this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * Saves the fetched number and shows it by reading it back from preferences.
     */
    private void updateMemberNumber( String memberNumber)
    {
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.setMemberNumber(memberNumber);
        getSupportActionBar().setSubtitle("Member#: " + appPreferences.getMemberNumber());
    }

    /**
     * appVersion must be a numeric string, since Integer.parseInt throws NumberFormatException
     * otherwise.
     */
    private void checkForAppUpdate(String appVersion)
    {
        int versionServer = Integer.parseInt(appVersion);
        int versionNative = 0;
        try
        {
            versionNative = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // A zero on either side, such as a failed package lookup leaving versionNative at 0, skips
        // the check.
        if ((versionNative > 0) && (versionServer > 0))
        {
            // Example: installed 12 and server 15 builds a release15 download URL, shows the
            // notice and opens it in the browser.
            if (versionNative < versionServer)
            {
                Log.i(TAG, "Need to Update App");
                String url = String.format("https://apps.vendor.example/clients/%s/app-%s-release%d.apk", "clienta", "clienta", versionServer);
                Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();

                openUrlInBrowser(url);
            }
        }
    }

    /**
     * When the flag is "Y", opens the download page built from versionNumberfromDB, the same URL
     * pattern used by checkForAppUpdate.
     */
    private void getVersionNumber(String gotVersionInfo)
    {
        if ("Y".equals(gotVersionInfo))
        {
            String url = String.format("https://apps.vendor.example/clients/%s/app-%s-release%d.apk", "clienta", "clienta", versionNumberfromDB);
            Toast.makeText(this, "Your version of this app is not current with the latest version available. Please follow prompts to download and update your app.", Toast.LENGTH_LONG).show();

            openUrlInBrowser(url);
        }
    }

    /**
     * Modal alert with a single OK button, used for push message text.
     */
    private void promptAlert(String message)
    {
        new AlertDialog.Builder(this).setTitle("Message").setMessage(message).setCancelable(false).setPositiveButton("OK", null).create().show();
    }

    // OneSignal External ID
    private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>()
    {
        @Override
        protected String doInBackground(Void... params)
        {
            return externalRegistrationId;
        }

        @Override
        protected void onPostExecute(String externalId)
        {
            super.onPostExecute(externalId);
        }
    };

    private AsyncTask<String, Void, String> sidFetch = new AsyncTask<String, Void, String>() {

        @Override
        protected String doInBackground(String... params)
        {
            // Takes the first argument as the URL; a missing or blank one ends the task with null.
            String url = (params != null && params.length > 0) ? params[0] : null;
            if (url == null || url.trim().isEmpty())
            {
                return null;
            }
            // Pre-check connectivity cheaply
            try
            {
                // Ends early when the system reports no connected network. An exception in this
                // check is ignored, and the request is still tried.
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo         ni = cm != null ? cm.getActiveNetworkInfo() : null;
                if (ni == null || !ni.isConnected())
                {
                    Log.w("SIDFetch", "No network connection");
                    return null;
                }
            }
            catch (Exception ignored)
            {

            }

            // Timeouts of 10 s to connect and 15 s to read keep the session fetch from blocking
            // for long.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

            Request request = new Request.Builder().url(url).build();

            try
            {
                // try-with-resources closes the response on every path, including the early
                // returns.
                try (Response response = client.newCall(request).execute())
                {
                    if (!response.isSuccessful())
                    {
                        Log.w("SIDFetch", "HTTP " + response.code());
                        return null;
                    }
                    ResponseBody body = response.body();
                    if (body == null)
                    {
                        Log.w("SIDFetch", "Empty body");
                        return null;
                    }
                    // The whole body text is taken as the session ID and saved in preferences
                    // before it is returned.
                    String sessionid = body.string();
                    new AppPreferences(getApplicationContext()).setSID(sessionid);
                    return sessionid;
                }
            }
            catch (UnknownHostException e)
            {
                Log.e("SIDFetch", "DNS failed", e);
            }
            catch (SSLException e)
            {
                Log.e("SIDFetch", "SSL error", e);
            }
            catch (IOException e)
            {
                Log.e("SIDFetch", "Network IO error", e);
            }
            catch (Exception e)
            {
                // Every failure is logged under its own label and ends the task with null.
                Log.e("SIDFetch", "Unexpected error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String sid) {
            super.onPostExecute(sid);
            // Only a fetched ID is shown, as "SID: ..." in the action bar subtitle.
            if (sid != null) {
                getSupportActionBar().setSubtitle( "SID: " + sid );
            }
        }
    };

    private void sendRegistrationIdToBackend(String registrationId)
    {
        Log.i(TAG, "Token: " + registrationId);

        AppPreferences prefs = new AppPreferences(HomeActivity.this);
        // Registration is skipped only when the device is marked registered and the stored ID
        // equals this token; a new token registers again.
        if (prefs.isDeviceRegistered() && prefs.getRegId().equals(registrationId))
        {
            Log.i(TAG, "Device already registered");
            return;
        }

        Log.i(TAG, "Need to register device");

        ApiService   apiService = ApiServiceAdapter.getInstanceWithoutClient();
        PackageInfo  pInfo      = null;
        try
        {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Sends the token, package name, version code and device ID. Only a successful call
        // records the token and the registered flag, so a failed call leaves them as they were and
        // a later token delivery tries again.
        apiService.registerDevice(registrationId, getPackageName(), String.valueOf
                (pInfo.getLongVersionCode()), prefs.getDeviceId(), new retrofit.Callback<retrofit.client.Response>()
        {
            @Override
            public void success(retrofit.client.Response response, retrofit.client.Response response2)
            {
                prefs.setRegId(registrationId);
                prefs.setDeviceRegistered(true);
            }

            @Override
            public void failure(RetrofitError error)
            {

            }
        });
    }

    public void onLogout( View view ) {

        // Clears the stored login so the next credential check finds none.
        new AppPreferences( HomeActivity.this ).removeLoginCredential();
        Toast.makeText( this, "Logged Out.", Toast.LENGTH_LONG ).show();
    }

    private void openUrlInBrowser(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that some app can handle the link before starting it, and shows a toast instead
        // of failing when none is found.
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
        else
            Toast.makeText( this, "No browser app found to open this link.", Toast.LENGTH_LONG ).show();
    }

    public void onCalendar( View view ){
        launchWebViewWithUrl( "https://www.clienti.example/index_app.cfm?zone=/quamelia/calendar.cfm&usecalsection=main",
                "Calendar", false );
    }

    public void onFacebook(View view)
    {
        launchWebViewWithUrl("https://www.facebook.com/clienti/", "Facebook", false);
    }

    public void onTwitter(View view)
    {
        launchWebViewWithUrl("https://twitter.com/clienti/", "Twitter", false);
    }

    public void onInstgram( View view ){
        launchWebViewWithUrl("https://www.instagram.com/clienti/", "Instagram", false);
    }

    private void loadClientBackground()
    {
        // Builds the background image URL from the lower-cased client name.
        String imageUrl = "https://apps.vendor.example/clients/" + "clienta".toLowerCase() + "/DefaultBG.png";
        Glide.with(this)
             .load(imageUrl)
             .diskCacheStrategy(DiskCacheStrategy.DATA)
             .dontTransform()
             .into(binding.bgImage);
    }

    @Override
    protected String getBackgroundFileName()
    {
        return null;
    }

    // Convert dp to pixels
    private int dp(int dps) {
        // Converts dp to pixels with rounding: 250 dp at density 2.0 gives 500.5, which truncates
        // to 500; at 1.5 it gives 375.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    // Move listView down by a fixed offset
    private void moveListViewDown() {
        // Assumes the list's parent gives it margin layout parameters, then sets only the top
        // margin and reapplies them.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) binding.listView.getLayoutParams();
        params.topMargin = dp(250);
        binding.listView.setLayoutParams(params);
    }
}
