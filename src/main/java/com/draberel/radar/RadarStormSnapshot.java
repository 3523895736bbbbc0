/*
 * A radar storm entry that cleans its own values on construction and is written to and read from a
 * network buffer field by field. The compact constructor cuts strings to the lengths write uses
 * and turns non-finite numbers into zero. It also floors severity, sub-vortex count and stage at
 * zero. read rebuilds the record through the same constructor, so received entries are cleaned the
 * same way. Both methods must keep exactly the same field order.
 */
package com.draberel.radar;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Positions are horizontal x/z pairs only; no height is stored. Id, color and the boolean flags
 * pass through unchanged.
 */
public record RadarStormSnapshot(long id,
                                 String label,
                                 String risk,
                                 int severity,
                                 int color,
                                 double x,
                                 double z,
                                 double motionX,
                                 double motionZ,
                                 float width,
                                 double windMph,
                                 double reflectivityDbz,
                                 double radialVelocityMps,
                                 double rotationMps,
                                 boolean hookEcho,
                                 int subVortices,
                                 boolean vortex,
                                 double circulationX,
                                 double circulationZ,
                                 double hookX,
                                 double hookZ,
                                 boolean hasConfirmedCirculation,
                                 int weatherStage,
                                 String stageLabel) {
    /**
     * Strings are cut to 64, 32 and 16 characters, the same maxima that write and read pass to
     * writeUtf and readUtf. A null string becomes empty.
     */
    public RadarStormSnapshot {
        label = limit(label, 64);
        risk = limit(risk, 32);
        severity = Math.max(0, severity);
        x = finite(x);
        z = finite(z);
        motionX = finite(motionX);
        motionZ = finite(motionZ);
        width = finite(width);
        windMph = finite(windMph);
        reflectivityDbz = finite(reflectivityDbz);
        radialVelocityMps = finite(radialVelocityMps);
        rotationMps = finite(rotationMps);
        subVortices = Math.max(0, subVortices);
        circulationX = finite(circulationX);
        circulationZ = finite(circulationZ);
        hookX = finite(hookX);
        hookZ = finite(hookZ);
        weatherStage = Math.max(0, weatherStage);
        stageLabel = limit(stageLabel, 16);
    }

    /**
     * The field order here is the wire format, and read must mirror it exactly. Severity,
     * subVortices and weatherStage are written as VarInts; color is written as a fixed int.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeLong(id);
        buf.writeUtf(label, 64);
        buf.writeUtf(risk, 32);
        buf.writeVarInt(severity);
        buf.writeInt(color);
        buf.writeDouble(x);
        buf.writeDouble(z);
        buf.writeDouble(motionX);
        buf.writeDouble(motionZ);
        buf.writeFloat(width);
        buf.writeDouble(windMph);
        buf.writeDouble(reflectivityDbz);
        buf.writeDouble(radialVelocityMps);
        buf.writeDouble(rotationMps);
        buf.writeBoolean(hookEcho);
        buf.writeVarInt(subVortices);
        buf.writeBoolean(vortex);
        buf.writeDouble(circulationX);
        buf.writeDouble(circulationZ);
        buf.writeDouble(hookX);
        buf.writeDouble(hookZ);
        buf.writeBoolean(hasConfirmedCirculation);
        buf.writeVarInt(weatherStage);
        buf.writeUtf(stageLabel, 16);
    }

    /**
     * The arguments are evaluated left to right, so buffer reads happen in record-component order.
     * That order must match write exactly.
     */
    public static RadarStormSnapshot read(FriendlyByteBuf buf) {
        return new RadarStormSnapshot(buf.readLong(),
            buf.readUtf(64),
            buf.readUtf(32),
            buf.readVarInt(),
            buf.readInt(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readFloat(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readBoolean(),
            buf.readVarInt(),
            buf.readBoolean(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readBoolean(),
            buf.readVarInt(),
            buf.readUtf(16));
    }

    /**
     * Truncation counts Java chars, so a value cut at maxLength still satisfies the length limit
     * passed to writeUtf.
     */
    private static String limit(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * NaN and both infinities become 0.
     */
    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0.0F;
    }

    /**
     * NaN and both infinities become 0, so coordinates and speeds reaching write are always
     * finite.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
