/*
 * Samples every tornado-like vortex in a level at a fixed tick interval and appends each sample to
 * TornadoSurveySavedData. The physical snapshot stream is used when it yields anything. Otherwise
 * the code reads Weather2 storms directly, covering each main funnel and its touched-down
 * satellites, and then the addon landspouts and dust devils. The key helpers define the source-key
 * formats that tie samples and merge notices to one track, so recording and merging must build
 * keys the same way.
 */
package com.draberel.survey;

import com.draberel.Config;
import com.draberel.weather.AddonWeatherEvent;
import com.draberel.weather.AddonWeatherEventService;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.StormClassifier;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.TornadoWindField;
import com.draberel.weather.WeatherDataStreamService;
import com.draberel.weather.WeatherPhysicalSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class TornadoTrackService {
    private TornadoTrackService() {
    }

    public static void tick(ServerLevel level) {
        if (!Config.SURVEYS_ENABLED.get()) {
            return;
        }

        // The interval is floored at 5 ticks; with 20, samples are taken on game times 0, 20, 40
        // and so on.
        int interval = Math.max(5, Config.SURVEY_TRACK_RECORD_INTERVAL_TICKS.get());
        if (level.getGameTime() % interval != 0L) {
            return;
        }

        TornadoSurveySavedData data = TornadoSurveySavedData.get(level);
        List<WeatherPhysicalSnapshot> snapshots = WeatherDataStreamService.snapshots(level);
        if (!snapshots.isEmpty()) {
            for (WeatherPhysicalSnapshot snapshot : snapshots) {
                // Snapshots not flagged as trackable vortices are never recorded.
                if (!snapshot.trackableVortex()) {
                    continue;
                }
                // Long.MIN_VALUE in parentId marks a snapshot without a parent, so its own id
                // stands in as the storm id; width is floored at 4 blocks.
                data.recordPoint(
                        snapshot.sourceKey(),
                        snapshot.parentId() == Long.MIN_VALUE ? snapshot.sourceId() : snapshot.parentId(),
                        snapshot.sourceId(),
                        level.getGameTime(),
                        snapshot.circulationPosition(),
                        Math.max(4.0F, snapshot.damagePathWidth()),
                        snapshot.maxWindMph(),
                        snapshot.subtype().label()
                );
            }
            // Returning here keeps the direct storm and addon fallback from recording the same
            // vortices twice.
            return;
        }

        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager != null) {
            // Iterates a copy so the loop does not walk the manager's live collection.
            for (WeatherObject weatherObject : new ArrayList<>(manager.getStormObjects())) {
                // Skips non-storm objects, storms without a position, dead storms and storms being
                // absorbed or decaying.
                if (!(weatherObject instanceof StormObject storm) || storm.pos == null || storm.isDead || DynamicStormController.isAbsorbedOrDecaying(storm)) {
                    continue;
                }
                DynamicStormState state = DynamicStormController.stateFor(storm);
                // The main funnel counts only at tornado-forming stage or beyond and not as a
                // waterspout; Long.MIN_VALUE as circulation id marks the storm's own funnel, and
                // width is floored at 8.
                if (storm.isTornadoFormingOrGreater() && !storm.attrib_waterSpout) {
                    data.recordPoint(
                            stormSourceKey(storm.ID),
                            storm.ID,
                            Long.MIN_VALUE,
                            level.getGameTime(),
                            storm.pos,
                            Math.max(8.0F, state.damagePathWidth()),
                            TornadoWindField.maxWindMph(storm),
                            StormClassifier.labelFor(storm, StormSubtype.TORNADO)
                    );
                }
                // Satellites are checked even when the main funnel is not recorded; each needs to
                // be touched down and not absorbed, and its key includes the parent id so ids only
                // need to be unique per storm.
                for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
                    if (!satellite.touchedDown() || satellite.absorbed()) {
                        continue;
                    }
                    Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
                    data.recordPoint(
                            satelliteSourceKey(storm.ID, satellite.id()),
                            storm.ID,
                            satellite.id(),
                            level.getGameTime(),
                            center,
                            Math.max(6.0F, satellite.damagePathWidth()),
                            DynamicStormController.satelliteWindMph(storm, satellite),
                            StormSubtype.SATELLITE_TORNADO.label()
                    );
                }
            }
        }

        // Only landspouts and dust devils are tracked; radius × 2 gives the path width, floored at
        // 4, and no parent storm applies.
        for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
            if (event.type() != StormSubtype.LANDSPOUT && event.type() != StormSubtype.DUST_DEVIL) {
                continue;
            }
            data.recordPoint(
                    addonSourceKey(event.id()),
                    Long.MIN_VALUE,
                    event.id(),
                    level.getGameTime(),
                    event.position(),
                    Math.max(4.0F, event.radius() * 2.0F),
                    event.maxWindMph(),
                    event.type().label()
            );
        }
    }

    /**
     * Keys must match those used while recording; if either storm never produced a track the merge
     * note is dropped.
     */
    public static void recordStormMerge(ServerLevel level, long absorberStormId, long absorbedStormId) {
        if (!Config.SURVEYS_ENABLED.get()) {
            return;
        }
        TornadoSurveySavedData.get(level).recordMerge(stormSourceKey(absorberStormId), stormSourceKey(absorbedStormId));
    }

    /**
     * The parent storm is recorded as the absorber of its satellite.
     */
    public static void recordSatelliteMerge(ServerLevel level, long parentStormId, long satelliteId) {
        if (!Config.SURVEYS_ENABLED.get()) {
            return;
        }
        TornadoSurveySavedData.get(level).recordMerge(stormSourceKey(parentStormId), satelliteSourceKey(parentStormId, satelliteId));
    }

    /**
     * Key format for a storm's own funnel, shared by tick and the merge methods.
     */
    public static String stormSourceKey(long stormId) {
        return "storm:" + stormId;
    }

    public static String satelliteSourceKey(long parentStormId, long satelliteId) {
        return "satellite:" + parentStormId + ":" + satelliteId;
    }

    public static String addonSourceKey(long eventId) {
        return "addon:" + eventId;
    }
}
