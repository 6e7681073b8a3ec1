package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter
{
    /** The vendor's API on Retrofit's default HTTP client. */
    public static ApiService getInstanceWithoutClient()
    {
        return new RestAdapter.Builder().setEndpoint(NetUtils.getServer()).build().create(ApiService.class);
    }
}
