package com.lorrafen.ads.internal;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A/B test groups persistence storage.
 */
public final class ExperimentStore {

    private final ExperimentListener listener;
    private final AdSettings settings;

    // Currently running experiments
    private final Map<String, String> appliedGroups = new ArrayMap<>();
    // Stored groups that differ from the loaded config
    private final Map<String, String> divergentGroups = new ArrayMap<>();
    // Cached custom promo events from A/B test groups
    private final List<CustomEvent> customEvents = new ArrayList<>();

    /**
     * Restores applied groups, divergent groups and cached custom events from AdSettings, so state
     * saved by an earlier process carries over into the in-memory maps.
     */
    public ExperimentStore(ExperimentListener listener, Context context) {
        this.listener = listener;

        settings = AdSettings.getInstance();

        appliedGroups.putAll(settings.getAppliedAbGroups());
        divergentGroups.putAll(settings.getDivergentAbGroups());
        customEvents.addAll(settings.getCustomEvents());
    }

    /**
     * Add new applied experiment and persist the applied groups.
     */
    public synchronized void putGroup(String userGroup, String testName) {
        // Keyed by user group, so putting the same group again replaces its test name. The whole
        // map is persisted on every call.
        appliedGroups.put(userGroup, testName);
        settings.setAppliedAbGroups(appliedGroups);
    }

    /**
     * Filter previous experiments from loaded config
     * and save running experiments for future use.
     */
    public synchronized void applyConfig(RemoteConfig config) {
        // With no stored groups there is nothing to compare, so the custom events of every A/B
        // group are reported at once.
        if (appliedGroups.isEmpty()) {
            // nothing applied yet, report custom events of all groups
            for (AbGroup abGroup : config.getAbGroups()) {
                listener.onCustomEventsChanged(abGroup.getCustomEvents());
            }
        } else {
            for (Map.Entry<String, String> testEntry : appliedGroups.entrySet()) {
                String group = testEntry.getKey();
                String test = testEntry.getValue();
                AbGroup abGroup = config.getAbGroup(group);
                // The stored test name is matched against the group name that the loaded config
                // assigns to this user group.
                if (test.equals(abGroup.getGroup())) {
                    // stored group matches the loaded config
                    listener.onCustomEventsChanged(abGroup.getCustomEvents());
                } else {
                    // stored group differs from the loaded config
                    divergentGroups.put(group, test);
                    // Events of divergent groups are cached rather than reported, and reset()
                    // delivers them later.
                    customEvents.addAll(abGroup.getCustomEvents());
                }
            }
            // One applyConfig call consumes the applied groups, clearing them in memory and
            // storage. Divergent groups and cached events persist until reset().
            appliedGroups.clear();
            settings.setAppliedAbGroups(null);
            settings.setDivergentAbGroups(divergentGroups);
            settings.setCustomEvents(customEvents);
            // Fires only when at least one group has diverged, whether in this run or in an
            // earlier one restored at construction.
            if (!divergentGroups.isEmpty()) {
                listener.onDivergentGroupsChanged(divergentGroups);
            }
        }
    }

    /**
     * Report stored custom events, then clear divergent groups and custom events from storage.
     */
    public synchronized void reset() {
        // Cached events are reported before they are cleared, so the listener sees them once per
        // reset.
        listener.onCustomEventsChanged(customEvents);
        divergentGroups.clear();
        customEvents.clear();
        settings.setDivergentAbGroups(null);
        settings.setCustomEvents(null);
    }

    /**
     * A/B test result listener.
     */
    public interface ExperimentListener {

        /**
         * Called with custom events of A/B test groups.
         *
         * @param events custom events
         */
        void onCustomEventsChanged(List<CustomEvent> events);

        /**
         * Called when stored groups differ from the loaded config.
         *
         * @param testGroups stored divergent groups a map with keys as user groups
         *                   and values as applied tests
         */
        void onDivergentGroupsChanged(Map<String, String> testGroups);
    }
}
