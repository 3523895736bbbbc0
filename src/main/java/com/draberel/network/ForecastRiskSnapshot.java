/*
 * Forecast risk summary: a categorical level plus tornado, wind and hail levels, each given as
 * label, severity and color, followed by hazard text, storm counts and peak wind in mph. The
 * compact constructor trims labels to 16 characters and the hazard text to 64, clamps severities
 * to 0..6 and counts to zero or more, and replaces a NaN or negative wind with 0. write and read
 * use the same field order, and EMPTY serves as the default when no risk data exists.
 */
package com.draberel.network;

import net.minecraft.network.FriendlyByteBuf;

public record ForecastRiskSnapshot(
        String categoricalLabel,
        int categoricalSeverity,
        int categoricalColor,
        String tornadoLabel,
        int tornadoSeverity,
        int tornadoColor,
        String windLabel,
        int windSeverity,
        int windColor,
        String hailLabel,
        int hailSeverity,
        int hailColor,
        String hazard,
        int stormCount,
        int severeCount,
        double maxWindMph
) {
    /**
     * Default used by ForecastSnapshotPayload when no risk section is present.
     */
    public static final ForecastRiskSnapshot EMPTY = new ForecastRiskSnapshot(
            "None",
            0,
            0xFF263238,
            "None",
            0,
            0xFF263238,
            "None",
            0,
            0xFF263238,
            "None",
            0,
            0xFF263238,
            "No organized severe risk",
            0,
            0,
            0.0D
    );

    /**
     * String limits equal the writeUtf maximums, so write accepts any constructed value.
     */
    public ForecastRiskSnapshot {
        categoricalLabel = limit(categoricalLabel, 16);
        tornadoLabel = limit(tornadoLabel, 16);
        windLabel = limit(windLabel, 16);
        hailLabel = limit(hailLabel, 16);
        hazard = limit(hazard, 64);
        categoricalSeverity = clampSeverity(categoricalSeverity);
        tornadoSeverity = clampSeverity(tornadoSeverity);
        windSeverity = clampSeverity(windSeverity);
        hailSeverity = clampSeverity(hailSeverity);
        stormCount = Math.max(0, stormCount);
        severeCount = Math.max(0, severeCount);
        // NaN and infinity become 0, and negative speeds are raised to 0.
        maxWindMph = Double.isFinite(maxWindMph) ? Math.max(0.0D, maxWindMph) : 0.0D;
    }

    /**
     * This order must match read field for field.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(categoricalLabel, 16);
        buf.writeVarInt(categoricalSeverity);
        buf.writeInt(categoricalColor);
        buf.writeUtf(tornadoLabel, 16);
        buf.writeVarInt(tornadoSeverity);
        buf.writeInt(tornadoColor);
        buf.writeUtf(windLabel, 16);
        buf.writeVarInt(windSeverity);
        buf.writeInt(windColor);
        buf.writeUtf(hailLabel, 16);
        buf.writeVarInt(hailSeverity);
        buf.writeInt(hailColor);
        buf.writeUtf(hazard, 64);
        buf.writeVarInt(stormCount);
        buf.writeVarInt(severeCount);
        buf.writeDouble(maxWindMph);
    }

    /**
     * Java evaluates arguments left to right, so the reads follow the order in which write wrote
     * the fields.
     */
    public static ForecastRiskSnapshot read(FriendlyByteBuf buf) {
        return new ForecastRiskSnapshot(
                buf.readUtf(16),
                buf.readVarInt(),
                buf.readInt(),
                buf.readUtf(16),
                buf.readVarInt(),
                buf.readInt(),
                buf.readUtf(16),
                buf.readVarInt(),
                buf.readInt(),
                buf.readUtf(16),
                buf.readVarInt(),
                buf.readInt(),
                buf.readUtf(64),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readDouble()
        );
    }

    private static int clampSeverity(int value) {
        // Severity range 0..6, e.g. 9 becomes 6 and -1 becomes 0.
        return Math.max(0, Math.min(value, 6));
    }

    private static String limit(String value, int maxLength) {
        if (value == null) return "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
