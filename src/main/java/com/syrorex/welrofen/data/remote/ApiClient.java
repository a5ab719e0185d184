/*
 * Lazily builds one shared Retrofit client for the search service and creates ProviderApi proxies
 * from it. Double-checked locking on the volatile field means only one instance is built even
 * under concurrent first calls. The first caller's Context supplies the base URL string for the
 * rest of the process.
 */
package com.syrorex.welrofen.data.remote;

import android.content.Context;

import com.syrorex.welrofen.R;
import com.squareup.moshi.Moshi;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class ApiClient {
    private static volatile Retrofit retrofit;

    public static Retrofit get(Context c) {
        if (retrofit == null) {
            synchronized (ApiClient.class) {
                if (retrofit == null) {
                    OkHttpClient client = new OkHttpClient.Builder().build();
                    Moshi moshi = new Moshi.Builder().build();
                    String base = c.getString(R.string.search_service_url);
                    // Retrofit requires a base URL ending in a slash so relative paths like
                    // "providers" resolve beneath it; for example "svc/api" becomes "svc/api/".
                    if (!base.endsWith("/")) base += "/";
                    retrofit = new Retrofit.Builder()
                            .baseUrl(base)
                            .addConverterFactory(MoshiConverterFactory.create(moshi))
                            .client(client)
                            .build();
                }
            }
        }
        return retrofit;
    }

    public static ProviderApi providerApi(Context c) {
        return get(c).create(ProviderApi.class);
    }
}
