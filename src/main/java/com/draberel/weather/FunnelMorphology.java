package com.draberel.weather;

/**
 * The shape a tornado funnel is drawn and damages with. DEFAULT is weather2's own funnel; every
 * other value reshapes it.
 */
public enum FunnelMorphology {
    DEFAULT,
    WEDGE,
    DRILL_BIT,
    ELEPHANT_TRUNK,
    FLOATER;

    public boolean shaped() {
        return this != DEFAULT;
    }

    /**
     * Saved states may lack the key, so an empty or unknown name falls back to DEFAULT.
     */
    public static FunnelMorphology byName(String name) {
        for (FunnelMorphology morphology : values()) {
            if (morphology.name().equals(name)) {
                return morphology;
            }
        }
        return DEFAULT;
    }
}
