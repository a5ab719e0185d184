/*
 * Runs a query in one of three ways. OpenWebTool takes it if canHandle says so; a "map " prefix
 * sends the rest to MapRouter; anything else becomes a ProviderRepository filter searched through
 * ProviderViewModel, whose LiveData results fill the list. results holds the Providers in the same
 * order as the adapter's names, so a tap at a position opens that Provider through
 * ChannelController.
 */
package com.syrorex.welrofen.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.syrorex.welrofen.ChannelController;
import com.syrorex.welrofen.R;
import com.syrorex.welrofen.agent.AgentActivity;
import com.syrorex.welrofen.agent.tools.OpenWebTool;
import com.syrorex.welrofen.data.repo.ProviderRepository;
import com.syrorex.welrofen.maps.MapRouter;
import com.syrorex.welrofen.model.Provider;
import com.syrorex.welrofen.viewmodel.ProviderViewModel;
import com.welrofen.app.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Search finds channels, opens web pages, or routes to Maps. */
public class SearchActivity extends AppCompatActivity {

    private EditText query;
    private ArrayAdapter<String> adapter;
    private ProviderViewModel vm;
    /**
     * Kept in step with the adapter rows. When nothing is found, the adapter holds one no_results
     * row and this list is empty.
     */
    private final List<Provider> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        query = findViewById(R.id.query);
        ListView list = findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // Rows past the results (the no_results row) open nothing.
        list.setOnItemClickListener((p, v, pos, id) -> {
            if (pos < results.size()) {
                ChannelController.openChannel(this, results.get(pos).name, results.get(pos).streamUrl);
            }
        });
        // Any editor action runs the search, and returning true consumes the event.
        query.setOnEditorActionListener((v, action, e) -> { run(); return true; });
        vm = new ViewModelProvider(this).get(ProviderViewModel.class);
        // ViewModelProvider returns the retained ViewModel after a rotation, so the repository is
        // set again on every onCreate.
        vm.setRepository(new ProviderRepository(this));

        // The agent's "search <terms>" passes the terms to run at once.
        String q = getIntent().getStringExtra("query");
        if (q != null) {
            query.setText(q);
            // run reads the EditText, so the text must be set first.
            run();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) run();
        else if (id == R.id.action_assistant) startActivity(new Intent(this, AgentActivity.class));
        else if (id == R.id.action_settings) startActivity(new Intent(this, SettingsActivity.class));
        else return super.onOptionsItemSelected(item);
        return true;
    }

    private void run() {
        String q = query.getText().toString().trim();
        // A blank or whitespace-only query does nothing.
        if (q.isEmpty()) return;
        OpenWebTool web = new OpenWebTool();
        if (web.canHandle(q)) {
            web.execute(this, q);
        } else if (q.toLowerCase(Locale.ROOT).startsWith("map ")) {
            MapRouter.openSearch(this, q.substring(4));
        } else {
            ProviderRepository.Filter f = new ProviderRepository.Filter();
            f.query = q;
            vm.search(f).observe(this, this::show);
        }
    }

    private void show(List<Provider> found) {
        // Both lists are cleared together to keep them in step.
        results.clear();
        adapter.clear();
        // The no_results row goes only into the adapter, so its position is past results.size()
        // and a tap on it opens nothing.
        if (found.isEmpty()) adapter.add(getString(R.string.no_results));
        for (Provider p : found) {
            results.add(p);
            adapter.add(p.name);
        }
    }
}
