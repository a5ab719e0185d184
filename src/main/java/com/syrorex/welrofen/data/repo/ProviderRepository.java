/*
 * Searches providers remotely and exposes each search's result as LiveData. Results from a
 * response are also written to the local database, and the local database is searched instead when
 * the request fails or cannot be enqueued. Cache writes go through one static single-thread
 * executor, so writes from every repository instance run one at a time in submission order.
 */
package com.syrorex.welrofen.data.repo;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syrorex.welrofen.data.local.AppDb;
import com.syrorex.welrofen.data.local.ProviderDao;
import com.syrorex.welrofen.data.remote.ApiClient;
import com.syrorex.welrofen.data.remote.ProviderApi;
import com.syrorex.welrofen.model.Provider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProviderRepository {

    /** One thread for all cache writes. */
    private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();

    private final ProviderApi api;
    private final ProviderDao dao;

    public ProviderRepository(Context ctx) {
        this.api = ApiClient.providerApi(ctx);
        this.dao = AppDb.get(ctx).providerDao();
    }

    public static class Filter {
        public String country;
        public String lang;
        public String category;
        public String query;
    }

    /**
     * Returns at once with an empty MutableLiveData; the value arrives later through postValue, so
     * observers see nothing until the callback runs.
     */
    public LiveData<List<Provider>> search(Filter f) {
        MutableLiveData<List<Provider>> out = new MutableLiveData<>();
        try {
            api.list(f.country, f.lang, f.category, f.query).enqueue(new Callback<List<Provider>>() {
                @Override
                public void onResponse(Call<List<Provider>> call, Response<List<Provider>> resp) {
                    // A response without a body yields an empty list, which is still upserted and
                    // posted.
                    List<Provider> list = resp.body() != null ? resp.body() : Collections.emptyList();
                    CACHE_WRITER.execute(() -> {
                        try { dao.upsertAll(list); } catch (Throwable ignored) {}
                    });
                    out.postValue(list);
                }
                @Override
                public void onFailure(Call<List<Provider>> call, Throwable t) {
                    try {
                        // The local search takes no free-text query, so fallback results are
                        // filtered only by country, language and category.
                        List<Provider> local = dao.searchLocal(f.country, f.lang, f.category);
                        out.postValue(local);
                    } catch (Throwable e) {
                        out.postValue(Collections.emptyList());
                    }
                }
            });
        } catch (Throwable e) {
            try {
                out.postValue(dao.searchLocal(f.country, f.lang, f.category));
            } catch (Throwable ignored) {
                out.postValue(Collections.emptyList());
            }
        }
        return out;
    }
}
