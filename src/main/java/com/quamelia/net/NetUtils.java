package com.quamelia.net;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils
{
    private static final OkHttpClient client = new OkHttpClient();

    /** The vendor's server; the system property "server" points it elsewhere. */
    public static String getServer()
    {
        return System.getProperty("server", "https://apps.vendor.example");
    }

    /** The body of a successful GET, else null. */
    public static String executeGetRequest(String url)
    {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute())
        {
            return response.isSuccessful() ? response.body().string() : null;
        }
        catch (Exception e)
        {
            Log.e("NetUtils", "GET " + url + " failed", e);
            return null;
        }
    }
}
