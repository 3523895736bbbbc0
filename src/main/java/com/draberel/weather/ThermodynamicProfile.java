package com.draberel.weather;

import net.minecraft.world.phys.Vec3;

/**
 * The day's environment at a place: instability (CAPE), deep-layer shear, how supercell-friendly
 * the mix is, and the season's temperature and moisture input.
 */
public record ThermodynamicProfile(
        double capeJkg,
        double deepLayerShearMps,
        Vec3 shear,
        double stormModeIndex,
        double temperatureModifier,
        double moisture,
        boolean sereneSeasons,
        String seasonLabel) {

    /**
     * No instability and no shear. Used when no level is available.
     */
    public static ThermodynamicProfile calm() {
        return new ThermodynamicProfile(0.0D, 0.0D, Vec3.ZERO, 0.0D, 0.0D, 0.0D, false, "Vanilla");
    }
}
