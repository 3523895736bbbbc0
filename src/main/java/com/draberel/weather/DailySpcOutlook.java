/*
 * Immutable outlook for one in-game day: a risk tier, the profile it came from, hazard
 * probabilities and spawn multipliers, plus predicates that turn the tier into which storm types
 * may spawn.
 */
package com.draberel.weather;

public record DailySpcOutlook(
        long day,
        SpcRisk risk,
        ThermodynamicProfile profile,
        double tornadoProbability,
        double windProbability,
        double hailProbability,
        double supercellSpawnMultiplier,
        double qlcsSpawnMultiplier,
        double hurricaneSpawnMultiplier,
        double dustDevilSpawnMultiplier,
        double parentRotationThreshold) {

    /**
     * Fallback used when no level is available: marginal risk, calm profile, and zero squall-line
     * and hurricane multipliers.
     */
    public static DailySpcOutlook neutral(long day) {
        return new DailySpcOutlook(
                day,
                SpcRisk.MARGINAL,
                ThermodynamicProfile.calm(),
                0.01D,
                0.03D,
                0.02D,
                0.65D,
                0.0D,
                0.0D,
                1.0D,
                0.92D
        );
    }

    public boolean allowsSupercells() {
        return risk.severity() >= SpcRisk.ENHANCED.severity();
    }

    public boolean allowsQlcs() {
        return risk.severity() >= SpcRisk.MODERATE.severity();
    }

    public boolean allowsViolentOutbreak() {
        return risk == SpcRisk.HIGH;
    }

    /**
     * Allowed from SLIGHT through ENHANCED inclusive, so this window overlaps dust devils at
     * SLIGHT and supercells at ENHANCED.
     */
    public boolean allowsLandspouts() {
        return risk.severity() >= SpcRisk.SLIGHT.severity()
                && risk.severity() <= SpcRisk.ENHANCED.severity();
    }

    public boolean favorsDustDevils() {
        return risk.severity() <= SpcRisk.SLIGHT.severity();
    }
}
