/*
 * Searches providers through ProviderViewModel and ProviderRepository, in two cases. In one, a
 * SearchService runs on port 4000. In the other no service runs, and the result comes from the
 * local AppDb cache. The search helper fills a Filter and polls the returned LiveData while idling
 * the main looper until a value arrives.
 */
package com.syrorex.welrofen.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.syrorex.welrofen.data.local.AppDb;
import com.syrorex.welrofen.data.repo.ProviderRepository;
import com.syrorex.welrofen.model.Provider;
import com.syrorex.welrofen.viewmodel.ProviderViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SearchService;

@RunWith(RobolectricTestRunner.class)
public class ProviderSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Null arguments leave that filter field unset.
     */
    private List<Provider> search(String country, String lang, String category) throws Exception {
        ProviderViewModel vm = new ProviderViewModel();
        vm.setRepository(new ProviderRepository(app));
        ProviderRepository.Filter f = new ProviderRepository.Filter();
        f.country = country;
        f.lang = lang;
        f.category = category;
        LiveData<List<Provider>> out = vm.search(f);
        // Up to 100 rounds of 50 ms, about 5 s. Returns null if no value was posted in time.
        for (int i = 0; i < 100 && out.getValue() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out.getValue();
    }

    /**
     * Builds a NEWS provider whose name equals its id.
     */
    private static Provider provider(String id, String country, String lang) {
        Provider p = new Provider();
        p.id = id;
        p.name = id;
        p.country = country;
        p.lang = lang;
        p.category = "NEWS";
        return p;
    }

    @Test
    public void searchesTheService() throws Exception {
        SearchService svc = new SearchService(4000);
        svc.start();
        try {
            // France with SPORTS matches exactly one service entry, and its stream URL is checked
            // too.
            List<Provider> found = search("France", null, "SPORTS");
            assertEquals(1, found.size());
            assertEquals("eurosport-fr", found.get(0).id);
            assertEquals("https://www.eurosport.fr/", found.get(0).streamUrl);
        } finally {
            svc.stop();
        }
    }

    @Test
    public void serviceDownUsesLocalCache() throws Exception {
        // No service is started here, so the search falls back to the cache filled below.
        Provider a = provider("a", "Côte d'Ivoire", "French");
        AppDb.get(app).providerDao().upsertAll(Collections.singletonList(a));
        a.name = "A";
        // Upserting "a" again with name "A" replaces the first row, so the result shows the new
        // name.
        AppDb.get(app).providerDao().upsertAll(Arrays.asList(a,
                provider("b", "Côte d'Ivoire", "English"), provider("c", "Senegal", "French")));
        // Worked example: b differs in language and c in country, leaving a as the only match.
        List<Provider> found = search("Côte d'Ivoire", "French", null);
        assertEquals(1, found.size());
        assertEquals("A", found.get(0).name);
    }
}
