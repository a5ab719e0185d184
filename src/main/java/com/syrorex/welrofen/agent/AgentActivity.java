/*
 * Chat screen for the assistant that shows each typed message, sends it to AiClient on a
 * background thread and appends the answer to the list. If AiClient returns a result, its commands
 * run through the local AgentEngine and its own reply is shown. If it returns null, the raw
 * message goes to the engine instead. Long-pressing a reply reports it together with the user
 * message just above it.
 */
package com.syrorex.welrofen.agent;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.welrofen.R;
import com.syrorex.welrofen.assistant.Agents;
import com.syrorex.welrofen.assistant.AiClient;
import com.syrorex.welrofen.assistant.AiReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AgentActivity extends AppCompatActivity {

    /**
     * Backs the adapter, so it is changed only on the UI thread, and each change is followed by
     * notifyDataSetChanged.
     */
    private final List<String> messages = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AgentEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent);
        setTitle(R.string.assistant_title);

        engine = Agents.create();

        final ListView list = findViewById(R.id.chat_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages);
        list.setAdapter(adapter);

        list.setOnItemLongClickListener((parent, view, position, id) -> {
            String text = messages.get(position);
            // Only reply rows, which carry the reply prefix, can be reported; any other row lets
            // the long-press fall through.
            if (!text.startsWith("\u2728 ")) return false;
            String query = "";
            // The query is taken from the row above only when that row is a user message;
            // otherwise an empty query is reported.
            if (position > 0 && messages.get(position - 1).startsWith("\uD83D\uDE42 ")) {
                // The user prefix is a surrogate pair plus a space, so substring(2) leaves a
                // leading space, which trim removes.
                query = messages.get(position - 1).substring(2).trim();
            }
            // substring(2) drops the two-character reply prefix.
            String content = text.substring(2).trim();
            AiReport.report(this, query, content);
            return true;
        });

        messages.add(getString(R.string.ai_notice) + "\n" + getString(R.string.report_hint));
        final EditText input = findViewById(R.id.chat_input);
        Button send = findViewById(R.id.chat_send);

        final Runnable doSend = () -> {
            String text = input.getText() == null ? "" : input.getText().toString();
            // Blank input is ignored; the row shows the untrimmed text.
            if (text.trim().isEmpty()) return;
            messages.add("\uD83D\uDE42 " + text);
            adapter.notifyDataSetChanged();
            input.setText("");

            // Ask the AI first; fall back to the local engine when it returns no result
            final String q = text;
            final String lang = Locale.getDefault().toLanguageTag();
            // The network call runs off the UI thread, and every list update is posted back
            // through runOnUiThread.
            new Thread(() -> {
                AiClient.Result r = AiClient.ask(this, q.trim(), lang, "assistant");
                runOnUiThread(() -> {
                    String reply = null;
                    if (r != null) {
                        // Each AI command runs locally only for its side effects; the engine
                        // replies are discarded and r.reply is shown.
                        for (String c : r.commands) {
                            engine.process(this, c);
                        }
                        reply = r.reply;
                    } else {
                        reply = engine.process(this, q).reply;
                    }
                    // A null or empty reply adds no row.
                    if (reply != null && !reply.isEmpty()) {
                        messages.add("\u2728 " + reply);
                        adapter.notifyDataSetChanged();
                    }
                });
            }).start();
        };

        send.setOnClickListener(v -> doSend.run());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                doSend.run();
                return true;
            }
            return false;
        });
    }
}
