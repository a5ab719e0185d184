/*
 * Settings screen, built in code, that stores provider switches, connection fields, topic map,
 * fallback order and aliases in the "link_prefs" shared preferences. Aliases live as one JSON
 * object under "aliases_json". refreshAliasList shows each alias as a deletable item, and
 * rebuildQuickControls turns each alias into power, brightness and colour controls. Apply &
 * Connect hands the prefs to LinkBootstrap. The controls send commands through LinkRegistry's
 * universal link on AsyncExec and report back through toasts posted to the UI thread. Both rebuild
 * methods find their category by key, so they do nothing until the screen holding that category is
 * installed.
 */
package com.welrofen.app.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.welrofen.app.link.LinkBootstrap;
import com.welrofen.app.link.LinkRegistry;
import com.welrofen.app.util.AsyncExec;

import java.util.Iterator;

import org.json.JSONObject;

public class LinkSettingsFragment extends PreferenceFragmentCompat {

    /**
     * The keyed widgets (through setSharedPreferencesName) and getPrefs both use this file name,
     * so the alias JSON and the widget values are stored together.
     */
    public static final String PREFS = "link_prefs";

    /**
     * Order matters: the preference file name must be set before build so keyed widgets persist
     * into link_prefs. refreshAliasList and rebuildQuickControls only work after the screen
     * holding their categories is installed.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(PREFS); // widgets store to link_prefs
        setPreferenceScreen(build(getPreferenceManager(), requireContext()));
        // findPreference searches the installed screen, so this call must follow
        // setPreferenceScreen or it returns early with no aliases shown.
        refreshAliasList();

        // Quick controls category, filled by rebuildQuickControls
        PreferenceCategory ops = new PreferenceCategory(requireContext());
        ops.setTitle("Quick controls");
        ops.setKey("cat_ops"); // looked up by rebuildQuickControls
        // Added after build returns, so Quick controls sit at the very bottom, below Apply &
        // Connect.
        getPreferenceScreen().addPreference(ops);
        rebuildQuickControls();
    }

    // ----- Build main settings screen programmatically -----
    private PreferenceScreen build(PreferenceManager pm, Context ctx) {
        PreferenceScreen screen = pm.createPreferenceScreen(ctx);

        // Providers
        PreferenceCategory cProviders = new PreferenceCategory(ctx);
        cProviders.setTitle("Providers");
        screen.addPreference(cProviders);

        SwitchPreferenceCompat swHA = new SwitchPreferenceCompat(ctx);
        swHA.setKey("enable_ha");
        swHA.setTitle("Enable Home Assistant");
        swHA.setChecked(true);
        cProviders.addPreference(swHA);

        SwitchPreferenceCompat swBridge = new SwitchPreferenceCompat(ctx);
        swBridge.setKey("enable_bridge");
        swBridge.setTitle("Enable LAN MQTT (bridge → CADIO)");
        swBridge.setChecked(false);
        cProviders.addPreference(swBridge);

        SwitchPreferenceCompat swLocal = new SwitchPreferenceCompat(ctx);
        swLocal.setKey("enable_local");
        swLocal.setTitle("Enable Fully-Local MQTT");
        swLocal.setChecked(false);
        cProviders.addPreference(swLocal);

        // Home Assistant
        PreferenceCategory cHA = new PreferenceCategory(ctx);
        cHA.setTitle("Home Assistant");
        screen.addPreference(cHA);

        EditTextPreference pHaUrl = new EditTextPreference(ctx);
        pHaUrl.setKey("ha_ws_url");
        pHaUrl.setTitle("WebSocket URL");
        // The summary is a fixed string with no summary provider, so it keeps showing this text
        // after the user edits the URL.
        pHaUrl.setSummary("ws://homeassistant.local:8123/api/websocket");
        pHaUrl.setText("ws://homeassistant.local:8123/api/websocket");
        cHA.addPreference(pHaUrl);

        EditTextPreference pHaToken = new EditTextPreference(ctx);
        pHaToken.setKey("ha_token");
        pHaToken.setTitle("Long-lived access token");
        // The password input type only masks characters in the edit dialog. No summary is set, so
        // the token is not echoed on the screen.
        pHaToken.setOnBindEditTextListener(edit -> edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        cHA.addPreference(pHaToken);

        // LAN MQTT (bridge)
        PreferenceCategory cBridge = new PreferenceCategory(ctx);
        cBridge.setTitle("LAN MQTT (Bridge → CADIO)");
        screen.addPreference(cBridge);

        EditTextPreference pBrUri = new EditTextPreference(ctx);
        pBrUri.setKey("bridge_uri");
        pBrUri.setTitle("Broker URI");
        pBrUri.setSummary("tcp://192.168.1.10:1883");
        pBrUri.setText("tcp://192.168.1.10:1883");
        cBridge.addPreference(pBrUri);

        EditTextPreference pBrUser = new EditTextPreference(ctx);
        pBrUser.setKey("bridge_user");
        pBrUser.setTitle("Username");
        cBridge.addPreference(pBrUser);

        EditTextPreference pBrPass = new EditTextPreference(ctx);
        pBrPass.setKey("bridge_pass");
        pBrPass.setTitle("Password");
        pBrPass.setOnBindEditTextListener(edit -> edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        cBridge.addPreference(pBrPass);

        // Fully-Local MQTT
        PreferenceCategory cLocal = new PreferenceCategory(ctx);
        cLocal.setTitle("Fully-Local MQTT");
        screen.addPreference(cLocal);

        EditTextPreference pLcUri = new EditTextPreference(ctx);
        pLcUri.setKey("local_uri");
        pLcUri.setTitle("Broker URI");
        pLcUri.setSummary("tcp://192.168.1.10:1883");
        pLcUri.setText("tcp://192.168.1.10:1883");
        cLocal.addPreference(pLcUri);

        EditTextPreference pLcUser = new EditTextPreference(ctx);
        pLcUser.setKey("local_user");
        pLcUser.setTitle("Username");
        cLocal.addPreference(pLcUser);

        EditTextPreference pLcPass = new EditTextPreference(ctx);
        pLcPass.setKey("local_pass");
        pLcPass.setTitle("Password");
        pLcPass.setOnBindEditTextListener(edit -> edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        cLocal.addPreference(pLcPass);

        ListPreference pLcMap = new ListPreference(ctx);
        pLcMap.setKey("local_topic_map");
        pLcMap.setTitle("Local Topic Map");
        // Entries and entry values are parallel arrays. Picking the label at index 1, "ESPHome
        // (generic)", stores "esphome" under local_topic_map.
        pLcMap.setEntries(new CharSequence[]{"Tasmota", "ESPHome (generic)"});
        pLcMap.setEntryValues(new CharSequence[]{"tasmota", "esphome"});
        pLcMap.setValue("tasmota");
        cLocal.addPreference(pLcMap);

        // Default provider order
        PreferenceCategory cOrder = new PreferenceCategory(ctx);
        cOrder.setTitle("Provider fallback order");
        screen.addPreference(cOrder);

        ListPreference pOrderDefault = new ListPreference(ctx);
        pOrderDefault.setKey("default_order");
        pOrderDefault.setTitle("Default order (when no scheme/alias)");
        pOrderDefault.setEntries(new CharSequence[]{
                "local > bridge > ha", "bridge > local > ha", "ha > bridge > local", "ha > local > bridge"
        });
        // The stored value is a comma-separated provider list. Choosing "bridge > local > ha"
        // stores "bridge,local,ha".
        pOrderDefault.setEntryValues(new CharSequence[]{
                "local,bridge,ha", "bridge,local,ha", "ha,bridge,local", "ha,local,bridge"
        });
        pOrderDefault.setValue("local,bridge,ha");
        cOrder.addPreference(pOrderDefault);

        // Aliases
        PreferenceCategory cAliases = new PreferenceCategory(ctx);
        cAliases.setTitle("Aliases");
        // refreshAliasList looks this category up by key to insert and remove alias items.
        cAliases.setKey("cat_aliases");
        screen.addPreference(cAliases);

        Preference pAddAlias = new Preference(ctx);
        pAddAlias.setTitle("Add alias");
        pAddAlias.setSummary("Map a friendly name to a concrete target (e.g., lamp → ha:light.living_room)");
        pAddAlias.setOnPreferenceClickListener(v -> { showAddAliasDialog(); return true; });
        // Attached to the screen, not to cAliases, so it appears below the alias items and is
        // never removed by refreshAliasList.
        screen.addPreference(pAddAlias);

        // Apply & Connect
        Preference pApply = new Preference(ctx);
        pApply.setTitle("Apply & Connect");
        pApply.setSummary("Build UniversalLink from these settings and connect");
        pApply.setOnPreferenceClickListener(v -> {
            // Reads the freshly stored values, then the controls are rebuilt so they reflect the
            // current aliases after reconnecting.
            LinkBootstrap.reloadFromPrefs(requireContext(), getPrefs());
            Toast.makeText(requireContext(), "Applied. Connecting…", Toast.LENGTH_SHORT).show();
            rebuildQuickControls();
            return true;
        });
        screen.addPreference(pApply);

        return screen;
    }

    // ----- Helpers -----

    private SharedPreferences getPrefs() {
        // Opens the same file the widgets write to, so values saved by the widgets are visible
        // here.
        return requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * On Save, both fields are trimmed and must be non-empty. The stored JSON is then read, the
     * alias is added, and the result is written back. Example: name " lamp " and target
     * "ha:light.living_room" become the entry "lamp":"ha:light.living_room". A name that already
     * exists has its target replaced, because JSONObject.put overwrites. Any parse or write error
     * is shown in a long toast instead of crashing.
     */
    private void showAddAliasDialog() {
        Context ctx = requireContext();
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At a density of 2.0 this gives 32 px on every side.
        int pad = (int)(16 * ctx.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        EditText etName = new EditText(ctx);
        etName.setHint("Alias (e.g., lamp)");
        box.addView(etName);

        EditText etTarget = new EditText(ctx);
        etTarget.setHint("Target (e.g., ha:light.living_room)");
        box.addView(etTarget);

        new AlertDialog.Builder(ctx)
                .setTitle("Add alias")
                .setView(box)
                .setPositiveButton("Save", (d, w) -> {
                    String name = etName.getText().toString().trim();
                    String target = etTarget.getText().toString().trim();
                    if (!name.isEmpty() && !target.isEmpty()) {
                        try {
                            SharedPreferences sp = getPrefs();
                            // The "{}" default lets the first alias start from an empty object.
                            JSONObject obj = new JSONObject(sp.getString("aliases_json", "{}"));
                            obj.put(name, target); // friendly key → target
                            sp.edit().putString("aliases_json", obj.toString()).apply();
                            // Both lists are rebuilt, because each alias owns one list item and
                            // three quick controls.
                            refreshAliasList();
                            rebuildQuickControls();
                        } catch (Exception e) {
                            Toast.makeText(ctx, "Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ctx, "Alias and target required", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void refreshAliasList() {
        // Rebuilds the alias list: removes the old tagged items, then adds one item per JSON key,
        // with the target as its summary. Tapping an item asks for confirmation before deleting
        // that key. If the JSON cannot be parsed, the empty catch leaves the category with no
        // alias items.
        PreferenceCategory cat = findPreference("cat_aliases");
        if (cat == null) return; // category not built yet
        // remove previously added alias items (keys starting with "alias:")
        for (int i = cat.getPreferenceCount() - 1; i >= 0; i--) {
            Preference p = cat.getPreference(i);
            // The loop runs from the last index down, so removing an item never shifts one that
            // has not been visited yet.
            if (p.getKey() != null && p.getKey().startsWith("alias:")) {
                cat.removePreference(p);
            }
        }
        try {
            SharedPreferences sp = getPrefs();
            JSONObject obj = new JSONObject(sp.getString("aliases_json", "{}"));
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                String target = obj.getString(key);
                Preference aliasItem = new Preference(requireContext());
                aliasItem.setKey("alias:" + key); // tagged
                aliasItem.setTitle(key);
                aliasItem.setSummary(target);
                // The handler captures this iteration's key and the prefs, so each item deletes
                // only its own alias.
                aliasItem.setOnPreferenceClickListener(v -> {
                    new AlertDialog.Builder(requireContext())
                            .setTitle("Delete alias")
                            .setMessage("Remove alias \"" + key + "\"?")
                            .setPositiveButton("Delete", (d, w) -> {
                                try {
                                    // Storage is re-read at delete time rather than reusing obj,
                                    // so aliases saved after this list was built are not written
                                    // over.
                                    JSONObject cur = new JSONObject(sp.getString("aliases_json", "{}"));
                                    cur.remove(key);
                                    sp.edit().putString("aliases_json", cur.toString()).apply();
                                    refreshAliasList();
                                    rebuildQuickControls();
                                } catch (Exception e) {
                                    Toast.makeText(requireContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                    return true;
                });
                cat.addPreference(aliasItem);
            }
        } catch (Exception ignored) {}
    }

    // ----- Quick Controls (Ops) -----

    private void rebuildQuickControls() {
        // Rebuilds the quick controls: removes every "op:" item, then adds a power switch, a
        // brightness bar and a colour button for each alias. Alias "lamp" yields the keys
        // op:lamp:power, op:lamp:brightness and op:lamp:color. With no aliases it adds one
        // placeholder instead. A parse error adds an error item after any controls already built.
        PreferenceCategory cat = findPreference("cat_ops");
        if (cat == null) return; // category not built yet
        // Clear previously added op items
        for (int i = cat.getPreferenceCount() - 1; i >= 0; i--) {
            Preference p = cat.getPreference(i);
            // The placeholder and error items also use the "op:" prefix (op:hint, op:error), so
            // the next rebuild clears them too.
            if (p.getKey() != null && p.getKey().startsWith("op:")) {
                cat.removePreference(p);
            }
        }

        SharedPreferences sp = getPrefs();
        try {
            JSONObject aliases = new JSONObject(sp.getString("aliases_json", "{}"));
            Iterator<String> it = aliases.keys();
            int added = 0;
            while (it.hasNext()) {
                String alias = it.next();
                String target = aliases.getString(alias);

                // Power switch
                SwitchPreferenceCompat sw = new SwitchPreferenceCompat(requireContext());
                // Keyed preferences persist by default, so the switch shows the last value set
                // from this screen, not the device's actual state.
                sw.setKey("op:" + alias + ":power");
                sw.setTitle(alias + " — Power");
                sw.setSummary(target + "  •  toggles ON/OFF");
                sw.setOnPreferenceChangeListener((pref, newV) -> {
                    // The null check keeps a missing value from failing on unboxing; it is treated
                    // as OFF.
                    Boolean on = (Boolean) newV;
                    sendSwitch(alias, target, on != null && on);
                    // Returning true accepts the change, so the widget keeps the new position even
                    // if the command later fails.
                    return true;
                });
                cat.addPreference(sw);

                // Brightness (0..100)
                SeekBarPreference br = new SeekBarPreference(requireContext());
                br.setKey("op:" + alias + ":brightness");
                br.setTitle(alias + " — Brightness");
                br.setSummary(target + "  •  0–100%");
                br.setMin(0);
                br.setMax(100);
                br.setShowSeekBarValue(true);
                br.setOnPreferenceChangeListener((pref, newV) -> {
                    // The bar is limited to 0..100 above, so pct is already a percentage, e.g. 40
                    // sends 40.
                    int pct = (Integer) newV;
                    sendBrightness(alias, target, pct);
                    return true;
                });
                cat.addPreference(br);

                // Color (opens the RGB dialog)
                Preference rgbBtn = new Preference(requireContext());
                rgbBtn.setKey("op:" + alias + ":color");
                rgbBtn.setTitle(alias + " — Color…");
                rgbBtn.setSummary(target + "  •  RGB");
                rgbBtn.setOnPreferenceClickListener(pref -> {
                    // Shown through the child fragment manager so ColorDialog's getParentFragment
                    // returns this fragment and its Apply can call sendColor. The tag is e.g.
                    // "color:lamp".
                    ColorDialog.newInstance(alias, target).show(getChildFragmentManager(), "color:"+alias);
                    return true;
                });
                cat.addPreference(rgbBtn);

                added++;
            }

            // If no aliases, show a friendly placeholder
            if (added == 0) {
                Preference none = new Preference(requireContext());
                none.setKey("op:hint");
                none.setTitle("No aliases yet");
                none.setSummary("Add an alias first (e.g., lamp → ha:light.living_room) to get controls here.");
                none.setSelectable(false);
                cat.addPreference(none);
            }
        } catch (Exception e) {
            // Controls added before the failure stay in place; this item shows the exception
            // message below them.
            Preference err = new Preference(requireContext());
            err.setKey("op:error");
            err.setTitle("Error building controls");
            err.setSummary(e.getMessage());
            err.setSelectable(false);
            cat.addPreference(err);
        }
    }

    /**
     * Checks for a link on the UI thread first, so the toast can be shown directly. Otherwise the
     * call runs on AsyncExec and reports the outcome through postToast. The target is what the
     * link receives; the alias appears only in messages.
     */
    private void sendSwitch(String alias, String target, boolean on) {
        if (LinkRegistry.get().universal == null) {
            Toast.makeText(requireContext(), "Not connected. Tap Apply & Connect first.", Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncExec.run(() -> {
            try {
                LinkRegistry.get().universal.setSwitch(target, on);
                postToast(alias + ": " + (on ? "ON" : "OFF"));
            } catch (Exception e) {
                postToast("Power failed (" + alias + "): " + e.getMessage());
            }
        });
    }

    /**
     * Same flow as sendSwitch, passing the 0..100 value from the brightness bar.
     */
    private void sendBrightness(String alias, String target, int pct) {
        if (LinkRegistry.get().universal == null) {
            Toast.makeText(requireContext(), "Not connected. Tap Apply & Connect first.", Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncExec.run(() -> {
            try {
                LinkRegistry.get().universal.setBrightness(target, pct);
                postToast(alias + ": brightness " + pct + "%");
            } catch (Exception e) {
                postToast("Brightness failed (" + alias + "): " + e.getMessage());
            }
        });
    }

    /**
     * Same flow as sendSwitch. r, g and b each come from a ColorDialog bar in the range 0..255.
     */
    private void sendColor(String alias, String target, int r, int g, int b) {
        if (LinkRegistry.get().universal == null) {
            Toast.makeText(requireContext(), "Not connected. Tap Apply & Connect first.", Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncExec.run(() -> {
            try {
                LinkRegistry.get().universal.setRgb(target, r, g, b);
                postToast(alias + ": RGB " + r + "," + g + "," + b);
            } catch (Exception e) {
                postToast("Color failed (" + alias + "): " + e.getMessage());
            }
        });
    }

    /**
     * Skips the toast once the fragment is detached, since requireActivity would then throw.
     * Otherwise it hops to the UI thread, because callers run on AsyncExec.
     */
    private void postToast(String msg) {
        if (!isAdded()) return;
        requireActivity().runOnUiThread(() -> Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Rebuilding on every resume picks up aliases changed while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refresh ops each time the screen is shown
        rebuildQuickControls();
    }

    // ----- Tiny RGB dialog -----
    public static class ColorDialog extends DialogFragment {
        /**
         * Alias and target travel in the argument bundle, so a dialog recreated by the fragment
         * manager still has them.
         */
        private static final String ARG_ALIAS = "alias";
        private static final String ARG_TARGET = "target";

        public static ColorDialog newInstance(String alias, String target) {
            ColorDialog d = new ColorDialog();
            Bundle b = new Bundle();
            b.putString(ARG_ALIAS, alias);
            b.putString(ARG_TARGET, target);
            d.setArguments(b);
            return d;
        }

        /**
         * Builds an R, G and B bar, each 0..255. On Apply it passes their progress to the parent
         * fragment's sendColor. If there is no parent fragment, nothing is sent.
         */
        @NonNull @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            String alias = requireArguments().getString(ARG_ALIAS);
            String target = requireArguments().getString(ARG_TARGET);

            LinearLayout box = new LinearLayout(requireContext());
            box.setOrientation(LinearLayout.VERTICAL);
            int pad = (int)(16 * getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad, pad, pad);

            TextView tv = new TextView(requireContext());
            tv.setText(alias + " — RGB");
            box.addView(tv);

            SeekBar sbR = makeBar(), sbG = makeBar(), sbB = makeBar();
            TextView trv = new TextView(requireContext()); trv.setText("R");
            TextView tgv = new TextView(requireContext()); tgv.setText("G");
            TextView tbv = new TextView(requireContext()); tbv.setText("B");
            box.addView(trv); box.addView(sbR);
            box.addView(tgv); box.addView(sbG);
            box.addView(tbv); box.addView(sbB);

            return new AlertDialog.Builder(requireContext())
                    .setTitle("Pick color")
                    .setView(box)
                    .setPositiveButton("Apply", (d, w) -> {
                        // The cast relies on the dialog having been shown through
                        // LinkSettingsFragment's child fragment manager.
                        LinkSettingsFragment f = (LinkSettingsFragment) getParentFragment();
                        if (f != null) f.sendColor(alias, target, sbR.getProgress(), sbG.getProgress(), sbB.getProgress());
                    })
                    .setNegativeButton("Cancel", null)
                    .create();
        }

        /**
         * Each bar starts at 255, so applying without moving any bar sends 255,255,255.
         */
        private SeekBar makeBar(){
            SeekBar s = new SeekBar(requireContext());
            s.setMax(255);
            s.setProgress(255); // default full
            return s;
        }
    }
}
