/*
 * Loads every shortcut train record once, in the constructor, and flattens each record's shortcut
 * array into one list in record order. The reporter sends one event per entry, so a new instance
 * is needed to see later database changes.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsCollector {
    private ShortcutsTrainDBAdapter shortcutsAdapter = AdapterRegistry.getInstance().getShortcutsTrainDBAdapter();
    private List<String> shortcuts = new ArrayList<>();

    public ShortcutsCollector() {
        List<ShortcutsTrainDBModel> shortcutsTrainDBModels = shortcutsAdapter.getItemList(null);
        for(ShortcutsTrainDBModel trainDBModel : shortcutsTrainDBModels) {
            // Duplicates are kept, so a shortcut present in two records appears twice and gets two
            // numbered events.
            shortcuts.addAll(Arrays.asList(trainDBModel.getShortcuts()));
        }
    }

    public List<String> getShortcuts() {
        // Returns the internal list itself, so a caller's changes to it alter what this collector
        // holds.
        return shortcuts;
    }

}
