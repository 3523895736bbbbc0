/*
 * Finds the most pressing tornado-strength circulation near a position. It checks each live
 * dynamic vortex storm, including its satellites, and each non-line addon event of the whirlwind
 * subtypes. threatFrom drops candidates under 55 mph or beyond the horizontal radius, and closer
 * keeps the candidate with the lowest distance-minus-wind score. Without a weather manager only
 * addon events are checked, and the result is empty when nothing qualifies.
 */
package com.draberel.weather;

import com.draberel.Config;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class TornadoThreatService {
    private TornadoThreatService() {
    }

    public static Optional<Threat> nearestThreat(ServerLevel level, Vec3 position, double radiusBlocks) {
        Threat best = null;
        double rangeSqr = radiusBlocks * radiusBlocks;
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager != null) {
            // Iterates a copy of the manager's storm list.
            for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
                if (!(object instanceof StormObject storm) || storm.pos == null || storm.isDead
                    || DynamicStormController.isAbsorbedOrDecaying(storm)
                    || !DynamicStormController.isDynamicVortex(storm)) {
                    continue;
                }

                best = closer(best, threatFrom(storm.pos, TornadoWindField.maxWindMph(storm), position, rangeSqr));
                DynamicStormState state = DynamicStormController.stateFor(storm);
                // Each satellite is scored by its own centre and wind, separately from the parent
                // vortex.
                for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
                    Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
                    best = closer(best, threatFrom(center, DynamicStormController.satelliteWindMph(storm, satellite), position, rangeSqr));
                }
            }
        }

        for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
            // Line-shaped events are skipped; only the listed point-like subtypes can become
            // threats.
            if (event.isLine()) {
                continue;
            }
            if (event.type() == StormSubtype.LANDSPOUT
                || event.type() == StormSubtype.WATERSPOUT
                || event.type() == StormSubtype.DUST_DEVIL
                || event.type() == StormSubtype.SNOW_DEVIL
                || event.type() == StormSubtype.FIRE_WHIRL
                || event.type() == StormSubtype.FLOATER_TORNADO) {
                best = closer(best, threatFrom(event.position(), event.maxWindMph(), position, rangeSqr));
            }
        }
        return Optional.ofNullable(best);
    }

    private static Threat threatFrom(Vec3 center, double windMph, Vec3 position, double rangeSqr) {
        // Circulations under 55 mph are never reported as threats.
        if (windMph < 55.0D) {
            return null;
        }
        double dx = center.x - position.x;
        double dz = center.z - position.z;
        // Uses horizontal distance only, ignoring height, and takes the square root only for
        // accepted candidates.
        double distanceSqr = dx * dx + dz * dz;
        if (distanceSqr > rangeSqr) {
            return null;
        }
        return new Threat(center, windMph, Math.sqrt(distanceSqr));
    }

    // Lower score wins: nearer and stronger threats rank first.
    private static Threat closer(Threat current, Threat candidate) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        // Example: 40 blocks at 100 mph scores 22, while 30 blocks at 60 mph scores 19.2 and wins.
        // On equal scores the current threat is kept.
        double currentScore = current.distanceBlocks() - current.windMph() * 0.18D;
        double candidateScore = candidate.distanceBlocks() - candidate.windMph() * 0.18D;
        return candidateScore < currentScore ? candidate : current;
    }

    public static int configuredRadius() {
        // The radius never drops below 32 blocks, whatever the configured value.
        return Math.max(32, Config.AI_VILLAGER_SHELTER_RADIUS_BLOCKS.get());
    }

    public record Threat(Vec3 center, double windMph, double distanceBlocks) {
    }
}
