/*
 * Ranks alert levels by the redstone power they emit: 0 for NONE and the two watches, 12 for a
 * severe thunderstorm warning, and 15 for the three tornado warnings. This power drives both
 * ordering and warning status.
 */
package com.draberel.weather;

public enum AlertLevel {
    NONE(0, "No Alert"),
    TORNADO_WATCH(0, "Tornado Watch"),
    SEVERE_THUNDERSTORM_WATCH(0, "Severe Thunderstorm Watch"),
    TORNADO_WARNING(15, "Tornado Warning"),
    PDS_TORNADO_WARNING(15, "PDS Tornado Warning"),
    TORNADO_EMERGENCY(15, "Tornado Emergency"),
    SEVERE_STORM_WARNING(12, "Severe Thunderstorm Warning");

    private final int redstonePower;
    private final String label;

    AlertLevel(int redstonePower, String label) {
        this.redstonePower = redstonePower;
        this.label = label;
    }

    public int redstonePower() {
        return redstonePower;
    }

    public String label() {
        return label;
    }

    /**
     * With the current values, this is true for exactly the same four levels that activatesEas()
     * lists.
     */
    public boolean isWarning() {
        return redstonePower >= 12;
    }

    public boolean activatesEas() {
        return this == TORNADO_WARNING || this == PDS_TORNADO_WARNING || this == TORNADO_EMERGENCY || this == SEVERE_STORM_WARNING;
    }
}
