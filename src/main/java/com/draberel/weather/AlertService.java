/*
 * Finds the strongest alert near an origin point from three sources: Weather2 storms, each storm's
 * satellite tornadoes, and addon weather events. Warnings use a path distance, which is the
 * smaller of the distance to the current position and the distance to the position projected along
 * motion for a configured lead time. Watches use only the current distance. Each candidate is
 * reduced through stronger(), which ranks levels by redstone power. Every result carries a product
 * code, a projected position and an expiry tick.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

/**
 * Converts active Weather2 state into NWS-style watches/warnings.
 */
public final class AlertService {

    /**
     * This sentinel has sourceId Long.MIN_VALUE and expiry 0. stronger() treats its level as
     * replaceable by any other alert.
     */
    public static final AlertResult NONE = new AlertResult(AlertLevel.NONE, "No Alert", "NONE", "None", Vec3.ZERO, Vec3.ZERO, Long.MIN_VALUE, 0L);

    private AlertService() {
    }

    public static AlertResult highestAlert(ServerLevel level, Vec3 origin, boolean warningsOnly) {
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) return NONE;

        AlertResult best = NONE;
        for (WeatherObject object : manager.getStormObjects()) {
            // Skips non-storm objects, storms with no position, dead storms, and storms that were
            // absorbed or are decaying.
            if (!(object instanceof StormObject storm) || storm.pos == null || storm.isDead || DynamicStormController.isAbsorbedOrDecaying(storm)) continue;
            AlertResult stormAlert = alertForStorm(storm, origin);
            best = stronger(best, stormAlert, warningsOnly);

            DynamicStormState state = DynamicStormController.stateFor(storm);
            for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
                // A satellite is placed at the parent storm's height and projected with the
                // parent's motion. It always yields a plain TORNADO_WARNING tagged with the
                // satellite's own id.
                Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
                double distance = distanceToPath(origin, center, storm.motion, Config.ALERT_WARNING_PATH_LEAD_TICKS.get());
                if (distance <= Config.ALERT_WARNING_RANGE_BLOCKS.get()) {
                    best = stronger(best, new AlertResult(
                            AlertLevel.TORNADO_WARNING,
                            "Satellite Tornado",
                            "TOR",
                            "OBSERVED",
                            center,
                            projected(center, storm.motion, Config.ALERT_WARNING_PATH_LEAD_TICKS.get()),
                            satellite.id(),
                            expiresAt(level)
                    ), warningsOnly);
                }
            }
        }
        for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
            best = stronger(best, alertForAddonEvent(level, event, origin), warningsOnly);
        }
        return best;
    }

    public static AlertResult alertForStorm(StormObject storm, Vec3 origin) {
        DynamicStormState state = DynamicStormController.stateFor(storm);
        // Repeats the absorbed or decaying check, so direct callers that skip highestAlert's
        // filter also get NONE.
        if (state.isAbsorbedOrDecaying()) return NONE;
        StormSubtype subtype = StormClassifier.classify(storm, state);
        double warningDistance = distanceToPath(origin, storm.pos, storm.motion, Config.ALERT_WARNING_PATH_LEAD_TICKS.get());
        if (warningDistance <= Config.ALERT_WARNING_RANGE_BLOCKS.get()) {
            if (subtype == StormSubtype.TORNADO) {
                return alert(tornadoWarningLevel(storm, state), StormClassifier.labelFor(storm, subtype), storm, "OBSERVED");
            }
            // Waterspouts and cyclones never get a severe thunderstorm warning or a watch, only
            // the tornado branch above.
            if (subtype != StormSubtype.WATERSPOUT && subtype != StormSubtype.CYCLONE && isSevereThunderstorm(storm)) {
                return alert(AlertLevel.SEVERE_STORM_WARNING, StormClassifier.labelFor(storm, subtype), storm, "RADAR INDICATED");
            }
        }

        SpcRisk risk = StormClassifier.riskFor(storm);
        double currentDistance = origin.distanceTo(storm.pos);
        // The watch range uses the current distance, not the projected path, and requires a risk
        // of SLIGHT or higher.
        if (risk.severity() >= SpcRisk.SLIGHT.severity() && subtype != StormSubtype.WATERSPOUT && subtype != StormSubtype.CYCLONE && currentDistance <= Config.ALERT_WATCH_RANGE_BLOCKS.get()) {
            return alert(AlertLevel.TORNADO_WATCH, "Tornado-favorable storm", storm, "CONDITIONS FAVORABLE");
        }
        return NONE;
    }

    public static AlertResult alertForAddonEvent(ServerLevel level, AddonWeatherEvent event, Vec3 origin) {
        double warningDistance = distanceToAddonEvent(origin, event);
        if (warningDistance > Config.ALERT_WARNING_RANGE_BLOCKS.get()) return NONE;
        // Only squall lines at 58 mph or more produce an alert. Every other addon event type
        // returns NONE even when it is in range.
        if (event.type() == StormSubtype.SQUALL_LINE && event.maxWindMph() >= 58.0f) {
            return new AlertResult(
                    AlertLevel.SEVERE_STORM_WARNING,
                    "Damaging straight-line wind",
                    productCode(AlertLevel.SEVERE_STORM_WARNING),
                    "RADAR INDICATED",
                    event.position(),
                    projected(event.position(), event.motion(), Config.ALERT_WARNING_PATH_LEAD_TICKS.get()),
                    event.id(),
                    expiresAt(level)
            );
        }
        return NONE;
    }

    /**
     * A strictly greater power is required, except that any alert replaces NONE, so on other ties
     * the earlier result is kept. A PDS warning found after a plain tornado warning does not
     * replace it.
     */
    private static AlertResult stronger(AlertResult current, AlertResult candidate, boolean warningsOnly) {
        // This filter runs before the NONE rule, so with warningsOnly a watch cannot replace even
        // NONE.
        if (warningsOnly && !candidate.level().isWarning()) return current;
        if (current.level() == AlertLevel.NONE && candidate.level() != AlertLevel.NONE) return candidate;
        return candidate.level().redstonePower() > current.level().redstonePower() ? candidate : current;
    }

    private static boolean isSevereThunderstorm(StormObject storm) {
        return storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND || storm.levelCurIntensityStage >= StormObject.STATE_HAIL;
    }

    /**
     * Compares only two points, the present position and the projected endpoint, not the whole
     * path between them. For example, origin (0,0,0), storm at (100,0,0) and motion (-0.5,0,0)
     * with a 200-tick lead give a future point of (0,0,0) and a distance of 0.
     */
    private static double distanceToPath(Vec3 origin, Vec3 stormPos, Vec3 motion, int leadTicks) {
        double current = origin.distanceTo(stormPos);
        if (motion == null || leadTicks <= 0 || motion.lengthSqr() < 1.0E-5D) return current;
        Vec3 future = stormPos.add(motion.scale(leadTicks));
        return Math.min(current, origin.distanceTo(future));
    }

    /**
     * For a line, the distance is measured to the nearest point on the segment minus the
     * thickness, floored at 0. For example, segment (0,0,0) to (100,0,0), origin (50,0,30) and
     * radius 10 give a closest point of (50,0,0) and a distance of 30 - 10 = 20. Lines are not
     * projected forward.
     */
    private static double distanceToAddonEvent(Vec3 origin, AddonWeatherEvent event) {
        if (!event.isLine() || event.lineStart() == null || event.lineEnd() == null) {
            return distanceToPath(origin, event.position(), event.motion(), Config.ALERT_WARNING_PATH_LEAD_TICKS.get());
        }
        Vec3 closest = closestPointOnSegment(origin, event.lineStart(), event.lineEnd());
        return Math.max(0.0D, origin.distanceTo(closest) - event.radius());
    }

    private static Vec3 closestPointOnSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lenSqr = segment.lengthSqr();
        if (lenSqr < 1.0E-5D) return start;
        // t is the projection fraction along the segment, clamped to [0,1] so that points past
        // either end snap to that endpoint. A degenerate segment returns start.
        double t = Mth.clamp(point.subtract(start).dot(segment) / lenSqr, 0.0D, 1.0D);
        return start.add(segment.scale(t));
    }

    private static AlertResult alert(AlertLevel level, String label, StormObject storm, String source) {
        // A storm with no manager has no world, so its expiry falls back to 0.
        Level world = storm.manager == null ? null : storm.manager.getWorld();
        return new AlertResult(
                level,
                label,
                productCode(level),
                source,
                storm.pos,
                projected(storm.pos, storm.motion, Config.ALERT_WARNING_PATH_LEAD_TICKS.get()),
                storm.ID,
                expiresAt(world)
        );
    }

    /**
     * Without structured products, every tornado is a plain warning. Emergency needs both the
     * config toggle and wind of at least 190 mph with a path width of at least 180. PDS needs
     * either wind of at least 150 or a width of at least 110. For example, 200 mph with a width of
     * 150 fails the emergency check but is PDS by wind.
     */
    private static AlertLevel tornadoWarningLevel(StormObject storm, DynamicStormState state) {
        if (!Config.ALERTS_STRUCTURED_PRODUCTS.get()) return AlertLevel.TORNADO_WARNING;
        double wind = TornadoWindField.maxWindMph(storm);
        if (Config.ALERTS_TORNADO_EMERGENCY.get() && wind >= 190.0D && state.damagePathWidth() >= 180.0f) {
            return AlertLevel.TORNADO_EMERGENCY;
        }
        if (wind >= 150.0D || state.damagePathWidth() >= 110.0f) {
            return AlertLevel.PDS_TORNADO_WARNING;
        }
        return AlertLevel.TORNADO_WARNING;
    }

    private static String productCode(AlertLevel level) {
        if (level == AlertLevel.TORNADO_WATCH) return "TOR WATCH";
        if (level == AlertLevel.SEVERE_THUNDERSTORM_WATCH) return "SVA";
        if (level == AlertLevel.TORNADO_WARNING || level == AlertLevel.PDS_TORNADO_WARNING || level == AlertLevel.TORNADO_EMERGENCY) return "TOR";
        if (level == AlertLevel.SEVERE_STORM_WARNING) return "SVR";
        return "NONE";
    }

    private static Vec3 projected(Vec3 start, Vec3 motion, int leadTicks) {
        // A null start gives zero. Motion that is near zero, or a lead of zero or less, leaves the
        // start unchanged.
        if (start == null || motion == null || leadTicks <= 0 || motion.lengthSqr() < 1.0E-5D) return start == null ? Vec3.ZERO : start;
        return start.add(motion.scale(leadTicks));
    }

    private static long expiresAt(Level level) {
        // The alert lasts at least 1200 ticks: a cooldown of 600 still yields the game time plus
        // 1200.
        return level == null ? 0L : level.getGameTime() + Math.max(1_200L, Config.ALERT_COOLDOWN_TICKS.get());
    }

    /**
     * A result holds the level, a display label, a product code, a source description, the current
     * and projected positions, the id of the originating storm, satellite or event, and the game
     * tick at which the alert expires.
     */
    public record AlertResult(
            AlertLevel level,
            String label,
            String productCode,
            String source,
            Vec3 position,
            Vec3 projectedPosition,
            long sourceId,
            long expiresAt
    ) {
    }
}
