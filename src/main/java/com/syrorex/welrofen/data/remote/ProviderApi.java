/*
 * Declares one GET to the relative "providers" path, sending country, lang, category and q as
 * query parameters and decoding a Provider list.
 */
package com.syrorex.welrofen.data.remote;

import com.syrorex.welrofen.model.Provider;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ProviderApi {
    @GET("providers")
    Call<List<Provider>> list(@Query("country") String country,
                              @Query("lang") String lang,
                              @Query("category") String category,
                              @Query("q") String q);
}
