/*
 * Builds a list of radar storm snapshots for the storms within range of a block position, and
 * turns such a list into a redstone power level. buildSnapshot first refreshes the physical
 * weather data stream. If that stream has any entries, only the active ones in range are converted
 * by fromPhysicalSnapshot. Otherwise it walks the weather manager's storm objects, converts storm
 * and particle-storm objects, adds one entry per satellite tornado of a dynamic vortex, and
 * appends addon event snapshots. Both paths return the list sorted by descending severity;
 * powerFor takes the highest severity and maps it to redstone power.
 */
package com.draberel.radar;

import com.draberel.Config;
import com.draberel.weather.AddonWeatherEventService;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.SpcRisk;
import com.draberel.weather.StormClassifier;
import com.draberel.weather.StormSubtype;
import com.draberel.weather.SupercellStructureService;
import com.draberel.weather.TornadoWindField;
import com.draberel.weather.WeatherDataStreamService;
import com.draberel.weather.WeatherPhysicalSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

/**
 * Builds server-side radar storm snapshots from the physical weather data
 * stream or the weather manager, and derives redstone power from them.
 */
public final class RadarService {
    /**
     * Holds only static methods, so no instance is ever created.
     */
    private RadarService() {
    }

    /**
     * Range is compared with Vec3.distanceTo, so it is a 3D block distance from the centre of
     * origin. With no weather manager the result is an immutable empty list; otherwise it is a new
     * mutable ArrayList.
     */
    public static List<RadarStormSnapshot> buildSnapshot(ServerLevel level, BlockPos origin, int range) {
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return List.of();
        }
        Vec3 radarPos = Vec3.atCenterOf(origin);
        List<RadarStormSnapshot> snapshots = new ArrayList<>();
        // The list read right after the refresh decides which of the two paths below runs.
        WeatherDataStreamService.refresh(level);
        List<WeatherPhysicalSnapshot> physicalSnapshots = WeatherDataStreamService.snapshots(level);
        // A non-empty stream takes precedence. Manager objects and addon snapshots are then
        // skipped, even if every stream entry is filtered out and the result is empty.
        if (!physicalSnapshots.isEmpty()) {
            for (WeatherPhysicalSnapshot snapshot : physicalSnapshots) {
                if (snapshot == null || !snapshot.active()) {
                    continue;
                }
                // The physical path measures range to the circulation position, not to the storm
                // position.
                if (snapshot.circulationPosition().distanceTo(radarPos) > range) {
                    continue;
                }
                snapshots.add(fromPhysicalSnapshot(radarPos, snapshot));
            }
            // List.sort is stable, so snapshots of equal severity keep their stream order.
            snapshots.sort(Comparator.comparingInt(RadarStormSnapshot::severity).reversed());
            return snapshots;
        }
        // Fallback path, used only when the data stream yielded nothing.
        for (WeatherObject object : manager.getStormObjects()) {
            if (object == null || object.isDead || object.pos == null) {
                continue;
            }
            if (object.pos.distanceTo(radarPos) > range) {
                continue;
            }
            if (object instanceof StormObject storm) {
                DynamicStormState state = DynamicStormController.stateFor(storm);
                if (state.isAbsorbedOrDecaying()) {
                    continue;
                }
                // The structure tick runs before classification and before the structure and wind
                // samples. Anything it changes in state is therefore seen by them in the same
                // call.
                SupercellStructureService.tick(level, storm, state);
                StormSubtype subtype = StormClassifier.classify(storm, state);
                SpcRisk risk = StormClassifier.riskFor(storm);
                float width = state.damagePathWidth();
                // Wind is sampled at the radar's own position, not at the storm. The stronger of
                // the tornado and supercell samples is kept.
                TornadoWindField.WindSample wind = TornadoWindField.sample(storm, level, Vec3.atCenterOf(origin));
                TornadoWindField.WindSample supercellWind = SupercellStructureService.sampleWind(storm, level, Vec3.atCenterOf(origin));
                if (supercellWind.speedMph() > wind.speedMph()) {
                    wind = supercellWind;
                }
                double reflectivityDbz = reflectivityDbzFor(storm, subtype, wind, width, state);
                double radialVelocityMps = radialVelocityMps(radarPos, storm.pos, storm.motion);
                // Tropical systems are excluded from dynamicVortex, from tornadoLike and from the
                // supercell hook-echo term. A tropical system therefore never gets a hook echo or
                // a confirmed circulation.
                boolean tropicalSystem = subtype == StormSubtype.HURRICANE
                    || subtype == StormSubtype.CYCLONE
                    || DynamicStormController.isNativeCyclone(storm)
                    || AddonWeatherEventService.isHurricaneHelperStorm(storm);
                boolean dynamicVortex = !tropicalSystem && DynamicStormController.isDynamicVortex(storm);
                boolean tornadoLike = !tropicalSystem
                    && (subtype == StormSubtype.TORNADO || subtype == StormSubtype.WATERSPOUT);
                // A dynamic vortex reports its peak wind rather than the wind sampled at the
                // radar.
                double snapshotWindMph = dynamicVortex ? TornadoWindField.maxWindMph(storm) : wind.speedMph();
                // 0.44704 converts mph to m/s. Example: 200 mph with 4 sub-vortices gives 89.408 ×
                // (0.46 + 0.12) ≈ 51.9 m/s; the sub-vortex bonus stops growing at 6. Otherwise,
                // mesocyclone strength 0.5 gives 14, which beats 60 mph × 0.11176 ≈ 6.7.
                double rotationMps = dynamicVortex
                    ? TornadoWindField.maxWindMph(storm) * 0.44704 * (0.46 + Math.min(0.18, state.subVortices().size() * 0.03))
                    : Math.max(state.mesocycloneStrength() * 28.0, wind.speedMph() * 0.44704 * 0.25);
                // The wall-cloud boost applies only to non-vortex, non-tropical storms. It also
                // needs the radar config flag on and the wall cloud to have persisted for the
                // configured minimum ticks.
                if (!dynamicVortex
                    && !tropicalSystem
                    && Config.SUPERCELL_STRUCTURE_RADAR.get()
                    && state.wallCloudPersistenceTicks() >= Config.SUPERCELL_STRUCTURE_WALL_CLOUD_MIN_PERSISTENCE_TICKS.get()) {
                    rotationMps = Math.max(rotationMps, state.wallCloudRotationStrength() * 34.0);
                }
                // The sign is applied after the max() comparisons, so it cannot affect which
                // candidate wins.
                rotationMps *= DynamicStormController.visualRotationSign(storm);
                SupercellStructureService.StructureSample structure = SupercellStructureService.sample(storm, state);
                // A persistent wall cloud also moves the reported circulation from the mesocyclone
                // to the wall-cloud centre.
                boolean persistentWallCloud = state.wallCloudStrength() > 0.05F
                    && state.wallCloudPersistenceTicks() >= Config.SUPERCELL_STRUCTURE_WALL_CLOUD_MIN_PERSISTENCE_TICKS.get();
                boolean hookEcho = tornadoLike
                    || (!tropicalSystem
                        && Config.SUPERCELL_STRUCTURE_RADAR.get()
                        && (state.mesocycloneStrength() >= 0.55F || persistentWallCloud));
                Vec3 circulation = dynamicVortex
                    ? DynamicStormController.tornadoCirculationCenter(storm)
                    : persistentWallCloud ? structure.wallCloudCenter() : structure.mesocyclone();
                // Without a hook echo, the hook marker sits on the storm centre instead of the
                // circulation.
                Vec3 hook = hookEcho ? circulation : storm.pos;
                boolean confirmedCirculation = tornadoLike;
                // A null storm motion is sent as zero motion components.
                snapshots.add(new RadarStormSnapshot(storm.ID,
                    StormClassifier.labelFor(storm, subtype),
                    risk.label(),
                    risk.severity(),
                    risk.color(),
                    storm.pos.x,
                    storm.pos.z,
                    storm.motion == null ? 0.0 : storm.motion.x,
                    storm.motion == null ? 0.0 : storm.motion.z,
                    width,
                    snapshotWindMph,
                    reflectivityDbz,
                    radialVelocityMps,
                    rotationMps,
                    hookEcho,
                    state.subVortices().size(),
                    tornadoLike,
                    circulation.x,
                    circulation.z,
                    hook.x,
                    hook.z,
                    confirmedCirculation,
                    storm.levelCurIntensityStage,
                    stageLabelFor(storm.levelCurIntensityStage, storm.levelStormIntensityMax)));
                // Each satellite tornado gets its own entry with fixed ENHANCED risk. Its
                // reflectivity is 38 + wind/6 clamped to 38..68 (120 mph gives 58), and its width
                // is twice its radius. Circulation and hook both sit at the satellite centre, and
                // it is always marked confirmed. Its radial velocity uses the parent storm's
                // motion, while the reported motion is the satellite's own.
                if (dynamicVortex) {
                    for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
                        Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
                        double satelliteWind = DynamicStormController.satelliteWindMph(storm, satellite);
                        double satelliteWidth = DynamicStormController.satelliteRadius(storm, satellite) * 2.0;
                        snapshots.add(new RadarStormSnapshot(satellite.id(),
                            DynamicStormController.isAntiCyclonicTornado(storm) ? "Anti-Cyclonic Satellite Tornado" : StormSubtype.SATELLITE_TORNADO.label(),
                            SpcRisk.ENHANCED.label(),
                            SpcRisk.ENHANCED.severity(),
                            SpcRisk.ENHANCED.color(),
                            center.x,
                            center.z,
                            satellite.motion().x,
                            satellite.motion().z,
                            (float) satelliteWidth,
                            satelliteWind,
                            Mth.clamp(38.0 + satelliteWind / 6.0, 38.0, 68.0),
                            radialVelocityMps(radarPos, center, storm.motion),
                            satelliteWind * 0.44704 * 0.38 * DynamicStormController.rotationSign(storm),
                            false,
                            0,
                            true,
                            center.x,
                            center.z,
                            center.x,
                            center.z,
                            true,
                            storm.levelCurIntensityStage,
                            stageLabelFor(storm.levelCurIntensityStage, storm.levelStormIntensityMax)));
                    }
                }
            } else if (object instanceof WeatherObjectParticleStorm particleStorm) {
                // Particle storms classified as NONE are dropped. The rest get a fixed
                // reflectivity (snowstorm 24, sandstorm 18, otherwise 32), zero wind and rotation,
                // stage 0 and an empty stage label.
                StormSubtype subtype = StormClassifier.classify(particleStorm);
                if (subtype == StormSubtype.NONE) {
                    continue;
                }
                SpcRisk risk = StormClassifier.riskFor(particleStorm);
                double reflectivityDbz = subtype == StormSubtype.SNOWSTORM ? 24.0 : subtype == StormSubtype.SANDSTORM ? 18.0 : 32.0;
                snapshots.add(new RadarStormSnapshot(particleStorm.ID,
                    subtype.label(),
                    risk.label(),
                    risk.severity(),
                    risk.color(),
                    particleStorm.pos.x,
                    particleStorm.pos.z,
                    particleStorm.motion == null ? 0.0 : particleStorm.motion.x,
                    particleStorm.motion == null ? 0.0 : particleStorm.motion.z,
                    particleStorm.getSize(),
                    0.0,
                    reflectivityDbz,
                    radialVelocityMps(radarPos, particleStorm.pos, particleStorm.motion),
                    0.0,
                    false,
                    0,
                    false,
                    particleStorm.pos.x,
                    particleStorm.pos.z,
                    particleStorm.pos.x,
                    particleStorm.pos.z,
                    false,
                    0,
                    ""));
            }
        }
        // Addon event snapshots are merged only on this path, and before sorting, so they take
        // part in the severity order.
        snapshots.addAll(AddonWeatherEventService.radarSnapshots(level, radarPos, range));
        snapshots.sort(Comparator.comparingInt(RadarStormSnapshot::severity).reversed());
        return snapshots;
    }

    /**
     * A hook is reported when the circulation is confirmed or the vortex is trackable, and the
     * hook then sits on the circulation. Radial velocity is measured at the circulation, not the
     * storm centre. Rotation example: a 150 mph tornado gives 67.056 × 0.42 ≈ 28.2 m/s. Sub-vortex
     * count is always 0 here.
     */
    private static RadarStormSnapshot fromPhysicalSnapshot(Vec3 radarPos, WeatherPhysicalSnapshot snapshot) {
        SpcRisk risk = riskForSnapshot(snapshot);
        boolean confirmed = snapshot.confirmedCirculation();
        boolean vortex = snapshot.trackableVortex();
        boolean hook = confirmed || vortex;
        double reflectivity = reflectivityDbzFor(snapshot);
        Vec3 storm = snapshot.stormPosition();
        Vec3 circulation = snapshot.circulationPosition();
        Vec3 motion = snapshot.motion() == null ? Vec3.ZERO : snapshot.motion();
        double rotationMps = vortex
            ? snapshot.maxWindMph() * 0.44704 * rotationFactor(snapshot.subtype())
            : snapshot.windVectorMph().length() * 0.44704 * 0.22;
        return new RadarStormSnapshot(snapshot.sourceId(),
            labelFor(snapshot),
            risk.label(),
            risk.severity(),
            risk.color(),
            storm.x,
            storm.z,
            motion.x,
            motion.z,
            snapshot.damagePathWidth(),
            snapshot.maxWindMph(),
            reflectivity,
            radialVelocityMps(radarPos, circulation, motion),
            rotationMps,
            hook,
            0,
            vortex,
            circulation.x,
            circulation.z,
            hook ? circulation.x : storm.x,
            hook ? circulation.z : storm.z,
            confirmed,
            snapshot.stage(),
            snapshot.stageLabel());
    }

    /**
     * Takes the maximum severity over all entries, so input order does not matter. An empty list
     * maps severity 0 through SpcRisk.fromSeverity.
     */
    public static int powerFor(List<RadarStormSnapshot> snapshots) {
        int severity = snapshots.stream().mapToInt(RadarStormSnapshot::severity).max().orElse(0);
        return SpcRisk.fromSeverity(severity).redstonePower();
    }

    /**
     * Base is 18 plus 6 dBZ per intensity stage above STATE_NORMAL, so two stages above gives 30
     * and lower stages never go below 18. The supercell term is a floor, for example ffd 0.5 and
     * hail core 0.5 give 44. The +3 mesocyclone bonus is added after that floor. The result is
     * clamped to 5..76.
     */
    private static double reflectivityDbzFor(StormObject storm, StormSubtype subtype, TornadoWindField.WindSample wind, float width, DynamicStormState state) {
        double dbz = 18.0 + Math.max(0, storm.levelCurIntensityStage - StormObject.STATE_NORMAL) * 6.0;
        if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL) {
            dbz += 4.0;
        }
        if (DynamicStormController.isDynamicVortex(storm)) {
            dbz += subtype == StormSubtype.WATERSPOUT ? 2.0 : 6.0;
            if (wind.speedMph() >= 150.0) {
                dbz += 4.0;
            }
            if (width >= 80.0F) {
                dbz += 3.0;
            }
        }
        if (subtype == StormSubtype.HURRICANE) {
            dbz += 10.0;
        } else if (subtype == StormSubtype.CYCLONE) {
            dbz += DynamicStormController.isNativeHurricane(storm) ? 8.0 : 4.0;
        } else if (subtype == StormSubtype.THUNDERSTORM) {
            // Thunderstorms only raise dBZ to a floor; they never lower it.
            dbz = Math.max(dbz, storm.levelCurIntensityStage >= StormObject.STATE_THUNDER ? 30.0 : 24.0);
        }
        if (Config.SUPERCELL_STRUCTURE_RADAR.get() && state.supercellStructureStrength() > 0.05F) {
            dbz = Math.max(dbz, 28.0 + state.ffdStrength() * 20.0 + state.hailCoreStrength() * 12.0);
            if (state.mesocycloneStrength() >= 0.55F) {
                dbz += 3.0;
            }
        }
        return Mth.clamp(dbz, 5.0, 76.0);
    }

    /**
     * Any null argument yields zero radial velocity instead of an exception.
     */
    private static double radialVelocityMps(Vec3 radarPos, Vec3 stormPos, Vec3 motion) {
        if (radarPos == null || stormPos == null || motion == null) {
            return 0.0;
        }
        return radialVelocityFromMotion(motion.x, motion.z, stormPos.x, stormPos.z, radarPos);
    }

    /**
     * Projects horizontal motion onto the unit vector from radar to storm, so a positive value
     * means moving away, then scales it by 20. Example: a storm 100 blocks east moving (0.5, 0)
     * gives 0.5 × 100 / 100 × 20 = 10. Within 0.001 blocks, 0 is returned to avoid dividing by
     * zero.
     */
    private static double radialVelocityFromMotion(double motionX, double motionZ, double x, double z, Vec3 radarPos) {
        if (radarPos == null) {
            return 0.0;
        }
        double dx = x - radarPos.x;
        double dz = z - radarPos.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.001) {
            return 0.0;
        }
        return (motionX * dx + motionZ * dz) / distance * 20.0;
    }

    /**
     * A null or NONE subtype is shown as the generic "Storm Cell" label.
     */
    private static String labelFor(WeatherPhysicalSnapshot snapshot) {
        return snapshot.subtype() == null || snapshot.subtype() == StormSubtype.NONE ? "Storm Cell" : snapshot.subtype().label();
    }

    /**
     * Subtype checks run before the stage checks, so a dust devil at hail stage still rates TSTM.
     * Tornado example: 170 mph is at least 166 but below 200, so it is MODERATE. Subtypes not
     * listed, null included, fall through to the stage and reflectivity rules at the end.
     */
    private static SpcRisk riskForSnapshot(WeatherPhysicalSnapshot snapshot) {
        StormSubtype type = snapshot.subtype();
        double wind = snapshot.maxWindMph();
        if (type == StormSubtype.HURRICANE) {
            return wind >= 130.0 ? SpcRisk.HIGH : wind >= 96.0 ? SpcRisk.MODERATE : SpcRisk.ENHANCED;
        }
        if (type == StormSubtype.TORNADO || type == StormSubtype.SATELLITE_TORNADO || type == StormSubtype.FLOATER_TORNADO) {
            return wind >= 200.0 ? SpcRisk.HIGH : wind >= 166.0 ? SpcRisk.MODERATE : wind >= 136.0 ? SpcRisk.ENHANCED : wind >= 86.0 ? SpcRisk.SLIGHT : SpcRisk.MARGINAL;
        }
        if (type == StormSubtype.SQUALL_LINE) {
            return wind >= 90.0 ? SpcRisk.MODERATE : wind >= 75.0 ? SpcRisk.ENHANCED : wind >= 58.0 ? SpcRisk.SLIGHT : SpcRisk.MARGINAL;
        }
        if (type == StormSubtype.WATERSPOUT || type == StormSubtype.LANDSPOUT || type == StormSubtype.GUSTNADO) {
            return SpcRisk.MARGINAL;
        }
        if (type == StormSubtype.FIRE_WHIRL) {
            return wind >= 100.0 ? SpcRisk.SLIGHT : SpcRisk.MARGINAL;
        }
        if (type == StormSubtype.WILDFIRE) {
            return wind >= 40.0 ? SpcRisk.ENHANCED : SpcRisk.SLIGHT;
        }
        if (type == StormSubtype.FLAMMAGENITUS) {
            return SpcRisk.ENHANCED;
        }
        if (type == StormSubtype.DUST_DEVIL || type == StormSubtype.SNOW_DEVIL || type == StormSubtype.SANDSTORM || type == StormSubtype.SNOWSTORM) {
            return SpcRisk.TSTM;
        }
        if (type == StormSubtype.SUPERCELL || snapshot.stage() >= StormObject.STATE_HAIL) {
            return SpcRisk.ENHANCED;
        }
        if (snapshot.stage() >= StormObject.STATE_HIGHWIND) {
            return SpcRisk.SLIGHT;
        }
        return snapshot.stage() >= StormObject.STATE_THUNDER || reflectivityDbzFor(snapshot) >= 28.0
            ? SpcRisk.MARGINAL
            : SpcRisk.TSTM;
    }

    /**
     * Base is 14 plus 4 per stage, with a negative stage counted as 0. Hurricane, squall,
     * tornado-family, supercell and thunderstorm raise a floor; the fire, snow and dust subtypes
     * replace the value outright. Example: a 210 mph tornado gives 34 + min(30, 30) = 64, or 67
     * when the path is at least 80 wide.
     */
    private static double reflectivityDbzFor(WeatherPhysicalSnapshot snapshot) {
        double wind = snapshot.maxWindMph();
        double dbz = 14.0 + Math.max(0, snapshot.stage()) * 4.0;
        StormSubtype type = snapshot.subtype();
        if (type == StormSubtype.HURRICANE) {
            dbz = Math.max(dbz, 42.0 + Math.min(22.0, wind / 7.0));
        } else if (type == StormSubtype.SQUALL_LINE) {
            dbz = Math.max(dbz, 36.0 + Math.min(20.0, wind / 5.5));
        } else if (type == StormSubtype.TORNADO
            || type == StormSubtype.SATELLITE_TORNADO
            || type == StormSubtype.WATERSPOUT
            || type == StormSubtype.LANDSPOUT
            || type == StormSubtype.GUSTNADO
            || type == StormSubtype.FIRE_WHIRL
            || type == StormSubtype.FLOATER_TORNADO) {
            dbz = Math.max(dbz, 34.0 + Math.min(30.0, wind / 7.0));
            if (snapshot.damagePathWidth() >= 80.0F) {
                dbz += 3.0;
            }
        } else if (type == StormSubtype.WILDFIRE) {
            dbz = 26.0 + Math.min(18.0, wind / 5.0);
        } else if (type == StormSubtype.FLAMMAGENITUS) {
            dbz = 34.0 + Math.min(24.0, wind / 4.0);
        } else if (type == StormSubtype.SNOWSTORM) {
            dbz = 24.0;
        } else if (type == StormSubtype.SNOW_DEVIL) {
            dbz = 16.0;
        } else if (type == StormSubtype.SANDSTORM || type == StormSubtype.DUST_DEVIL) {
            dbz = 18.0;
        } else if (type == StormSubtype.SUPERCELL) {
            dbz = Math.max(dbz, 42.0);
        } else if (type == StormSubtype.THUNDERSTORM) {
            dbz = Math.max(dbz, snapshot.stage() >= StormObject.STATE_THUNDER ? 30.0 : 24.0);
        }
        return Mth.clamp(dbz, 5.0, 76.0);
    }

    /**
     * Tornadoes and every subtype not listed use the default factor 0.42.
     */
    private static double rotationFactor(StormSubtype type) {
        if (type == StormSubtype.DUST_DEVIL || type == StormSubtype.SNOW_DEVIL) {
            return 0.18;
        }
        if (type == StormSubtype.FIRE_WHIRL) {
            return 0.34;
        }
        if (type == StormSubtype.FLOATER_TORNADO) {
            return 0.38;
        }
        return 0.42;
    }

    /**
     * A stage of 0 or below gives an empty label. Otherwise the result is "Stage 3/5" when a
     * maximum is known, or "Stage 3" when it is not.
     */
    private static String stageLabelFor(int stage, int maxStage) {
        if (stage <= 0) {
            return "";
        }
        return maxStage > 0 ? "Stage " + stage + "/" + maxStage : "Stage " + stage;
    }
}
