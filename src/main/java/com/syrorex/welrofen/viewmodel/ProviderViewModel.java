/*
 * Passes provider searches to a repository set through setRepository; if none has been set, search
 * returns a LiveData that receives an empty list instead of querying anything.
 */
package com.syrorex.welrofen.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syrorex.welrofen.data.repo.ProviderRepository;
import com.syrorex.welrofen.model.Provider;

import java.util.Collections;
import java.util.List;

public class ProviderViewModel extends ViewModel {
    private ProviderRepository repo;

    public void setRepository(ProviderRepository r) {
        this.repo = r;
    }

    public LiveData<List<Provider>> search(ProviderRepository.Filter f) {
        // Reads the field once into a local, so the null check and the search call use the same
        // repository even if setRepository runs in between.
        ProviderRepository repo = this.repo;
        if (repo == null) {
            MutableLiveData<List<Provider>> empty = new MutableLiveData<>();
            empty.postValue(Collections.emptyList());
            return empty;
        }
        return repo.search(f);
    }
}
