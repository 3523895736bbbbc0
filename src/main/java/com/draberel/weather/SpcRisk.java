package com.draberel.weather;

/**
 * Risk levels ordered by a severity from 0 to 6 that follows declaration order, each with a short
 * label, a color value and a redstone power that rises from 0 to 15.
 */
public enum SpcRisk {
    NONE(0, "None", -14273992, 0),
    TSTM(1, "TSTM", -8338622, 2),
    MARGINAL(2, "MRGL", -13730510, 5),
    SLIGHT(3, "SLGT", -10929, 8),
    ENHANCED(4, "ENH", -28928, 11),
    MODERATE(5, "MDT", -2937041, 13),
    HIGH(6, "HIGH", -4056997, 15);

    private final int severity;
    private final String label;
    private final int color;
    private final int redstonePower;

    SpcRisk(int severity, String label, int color, int redstonePower) {
        this.severity = severity;
        this.label = label;
        this.color = color;
        this.redstonePower = redstonePower;
    }

    public int severity() {
        return severity;
    }

    public String label() {
        return label;
    }

    public int color() {
        return color;
    }

    public int redstonePower() {
        return redstonePower;
    }

    /**
     * Ties return the first argument.
     */
    public static SpcRisk max(SpcRisk a, SpcRisk b) {
        return a.severity >= b.severity ? a : b;
    }

    /**
     * Returns the cap only when the value is strictly more severe; for example, capping ENHANCED
     * at MARGINAL gives MARGINAL.
     */
    public static SpcRisk cap(SpcRisk value, SpcRisk cap) {
        return value.severity > cap.severity ? cap : value;
    }

    /**
     * Clamps out-of-range input: severity 7 or more gives HIGH, anything below 1 gives NONE.
     */
    public static SpcRisk fromSeverity(int severity) {
        if (severity >= HIGH.severity) return HIGH;
        if (severity >= MODERATE.severity) return MODERATE;
        if (severity >= ENHANCED.severity) return ENHANCED;
        if (severity >= SLIGHT.severity) return SLIGHT;
        if (severity >= MARGINAL.severity) return MARGINAL;
        if (severity >= TSTM.severity) return TSTM;
        return NONE;
    }
}
