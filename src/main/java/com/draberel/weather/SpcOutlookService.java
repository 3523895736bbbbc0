/*
 * Builds a local severe-weather outlook around a point by starting from the day's risk, raising
 * per-hazard risks from each nearby live storm, and then from nearby add-on events. Tornado, wind
 * and hail risks are combined only by taking maxima, so any step can raise a risk but never lower
 * it. The hazard text is overwritten as the loops go, so the last matching storm or event sets it.
 * Counts of storms, severe cells, tornadic cells and squall lines feed a final escalation before
 * the categorical risk is raised to the highest hazard risk.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class SpcOutlookService {
    private SpcOutlookService() {
    }

    /**
     * The daily risk is the floor for the categorical risk; the hazard text starts with "Daily "
     * so later checks can tell that no specific hazard has replaced it yet.
     */
    public static Outlook compute(ServerLevel level, Vec3 center, int radiusBlocks) {
        DailySpcOutlook daily = DailySpcOutlookService.current(level, BlockPos.containing(center));
        SpcRisk categorical = daily.risk();
        SpcRisk tornado = SpcRisk.NONE;
        SpcRisk wind = SpcRisk.NONE;
        SpcRisk hail = SpcRisk.NONE;
        String hazard = "Daily " + daily.risk().label() + " thermodynamics";
        int storms = 0;
        int severe = 0;
        int tornadoes = 0;
        int squallLines = 0;
        double maxWindMph = 0.0D;
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager != null) {
            for (WeatherObject weather : manager.getStormObjects()) {
                // Only living storms with a position, within the radius of the center, are
                // counted; absorbed or decaying storms are skipped below.
                if (!(weather instanceof StormObject storm) || storm.pos == null || storm.isDead) continue;
                if (storm.pos.distanceTo(center) > radiusBlocks) continue;
                DynamicStormState state = DynamicStormController.stateFor(storm);
                if (state.isAbsorbedOrDecaying()) continue;
                StormSubtype subtype = StormClassifier.classify(storm, state);
                // A storm counts toward the storm total once it reaches thunder stage or
                // precipitates, and that alone sets the categorical risk to at least TSTM.
                if (storm.levelCurIntensityStage >= StormObject.STATE_THUNDER || storm.isPrecipitating()) {
                    storms++;
                    categorical = SpcRisk.max(categorical, SpcRisk.TSTM);
                }
                SpcRisk stormTornado = tornadoRisk(storm, state, subtype);
                SpcRisk stormWind = windRisk(storm);
                SpcRisk stormHail = hailRisk(storm);
                // Waterspouts can reach at most MARGINAL tornado risk, and cyclones and hurricanes
                // contribute none.
                if (subtype == StormSubtype.WATERSPOUT) {
                    stormTornado = SpcRisk.cap(stormTornado, SpcRisk.MARGINAL);
                }
                if (subtype == StormSubtype.CYCLONE || subtype == StormSubtype.HURRICANE) {
                    stormTornado = SpcRisk.NONE;
                }
                tornado = SpcRisk.max(tornado, stormTornado);
                wind = SpcRisk.max(wind, stormWind);
                hail = SpcRisk.max(hail, stormHail);
                maxWindMph = Math.max(maxWindMph, TornadoWindField.maxWindMph(storm));
                // Only cells at SLIGHT or above count as tornadic, and they set a tornado hazard
                // text even over a wind or hail text.
                if (stormTornado.severity() >= SpcRisk.SLIGHT.severity()) {
                    tornadoes++;
                    hazard = state.satelliteTornadoes().isEmpty() ? "Tornado Potential" : "Tornado/Satellite Potential";
                }
                if (stormWind.severity() >= SpcRisk.SLIGHT.severity() || stormHail.severity() >= SpcRisk.SLIGHT.severity()) {
                    severe++;
                    // Wind or hail text replaces only the generic daily text, so a tornado hazard
                    // set earlier stays.
                    if (hazard.startsWith("Daily ")) hazard = stormWind.severity() >= stormHail.severity() ? "Damaging Wind" : "Hail";
                }
                if (state.recentlyReintensified() && stormTornado.severity() >= SpcRisk.SLIGHT.severity()) {
                    // Raises the running tornado risk by one step, not just this storm's;
                    // fromSeverity keeps HIGH at HIGH.
                    tornado = SpcRisk.max(tornado, bump(tornado));
                    hazard = "Reintensifying Tornado Potential";
                }
                // Requires the config switch, a wall cloud lasting at least the configured ticks
                // and rotation of at least 0.50; waterspouts and cyclones are excluded.
                if (Config.SUPERCELL_STRUCTURE_WALL_CLOUD_RISK_BOOST.get()
                        && state.wallCloudPersistenceTicks() >= Config.SUPERCELL_STRUCTURE_WALL_CLOUD_MIN_PERSISTENCE_TICKS.get()
                        && state.wallCloudRotationStrength() >= 0.50F
                        && subtype != StormSubtype.WATERSPOUT
                        && subtype != StormSubtype.CYCLONE) {
                    // Strong rotation (0.72 or more) at hail stage or beyond gives SLIGHT; weaker
                    // qualifying rotation gives MARGINAL.
                    SpcRisk wallCloudRisk = state.wallCloudRotationStrength() >= 0.72F
                            && storm.levelCurIntensityStage >= StormObject.STATE_HAIL
                            ? SpcRisk.SLIGHT
                            : SpcRisk.MARGINAL;
                    tornado = SpcRisk.max(tornado, wallCloudRisk);
                    categorical = SpcRisk.max(categorical, wallCloudRisk);
                    if (hazard.startsWith("Daily ") || hazard.endsWith("Advisory")) {
                        hazard = "Persistent Rotating Wall Cloud";
                    }
                }
            }
        }
        for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
            // An event counts when its area reaches the circle: it is skipped only if farther than
            // the search radius plus its own radius.
            if (event.position().distanceTo(center) > radiusBlocks + event.radius()) continue;
            if (event.type() == StormSubtype.SQUALL_LINE) {
                squallLines++;
                SpcRisk lineRisk = squallLineWindRisk(event.maxWindMph());
                wind = SpcRisk.max(wind, lineRisk);
                categorical = SpcRisk.max(categorical, lineRisk);
                maxWindMph = Math.max(maxWindMph, event.maxWindMph());
                hazard = "Organized Squall-Line Wind";
                severe++;
            } else if (event.type() == StormSubtype.HURRICANE) {
                // Worked example: 100 mph gives MODERATE, 130 mph or more gives HIGH, and anything
                // below 96 mph still gives ENHANCED.
                SpcRisk hurricaneRisk = event.maxWindMph() >= 130.0F ? SpcRisk.HIGH : event.maxWindMph() >= 96.0F ? SpcRisk.MODERATE : SpcRisk.ENHANCED;
                wind = SpcRisk.max(wind, hurricaneRisk);
                categorical = SpcRisk.max(categorical, hurricaneRisk);
                maxWindMph = Math.max(maxWindMph, event.maxWindMph());
                hazard = "Maritime Hurricane Wind";
                severe++;
            } else if (event.type() == StormSubtype.WILDFIRE || event.type() == StormSubtype.FIRE_WHIRL || event.type() == StormSubtype.FLAMMAGENITUS) {
                SpcRisk fireRisk = fireRisk(event);
                categorical = SpcRisk.max(categorical, fireRisk);
                // Only fire whirls feed the wind risk and wind speed; wildfire and flammagenitus
                // events raise the categorical risk alone.
                if (event.type() == StormSubtype.FIRE_WHIRL) {
                    wind = SpcRisk.max(wind, fireRisk);
                    maxWindMph = Math.max(maxWindMph, event.maxWindMph());
                }
                hazard = event.type() == StormSubtype.FIRE_WHIRL ? "Fire Whirl / Extreme Fire Weather" : event.type() == StormSubtype.FLAMMAGENITUS ? "Flammagenitus Fire-Plume Risk" : "Wildfire Spread Risk";
                severe++;
            } else if (event.type() == StormSubtype.FLOATER_TORNADO) {
                // Floater tornadoes raise tornado risk but, unlike the wind and fire events above,
                // do not add to the severe count.
                SpcRisk floaterRisk = event.maxWindMph() >= 96.0F ? SpcRisk.SLIGHT : SpcRisk.MARGINAL;
                tornado = SpcRisk.max(tornado, floaterRisk);
                categorical = SpcRisk.max(categorical, floaterRisk);
                maxWindMph = Math.max(maxWindMph, event.maxWindMph());
                hazard = "Elevated Floater Tornado";
            } else if (event.type() == StormSubtype.LANDSPOUT || event.type() == StormSubtype.WATERSPOUT) {
                tornado = SpcRisk.max(tornado, SpcRisk.MARGINAL);
                categorical = SpcRisk.max(categorical, SpcRisk.MARGINAL);
                hazard = event.type() == StormSubtype.LANDSPOUT ? "Landspout Advisory" : "Waterspout Advisory";
            } else if (event.type() == StormSubtype.SNOW_DEVIL) {
                categorical = SpcRisk.max(categorical, SpcRisk.MARGINAL);
                hazard = "Rare Snow Devil Advisory";
            } else if (event.type() == StormSubtype.DUST_DEVIL) {
                categorical = SpcRisk.max(categorical, SpcRisk.MARGINAL);
                hazard = "Dust Devil Advisory";
            } else if (event.type() == StormSubtype.GUSTNADO) {
                wind = SpcRisk.max(wind, SpcRisk.MARGINAL);
                categorical = SpcRisk.max(categorical, SpcRisk.MARGINAL);
                maxWindMph = Math.max(maxWindMph, event.maxWindMph());
                hazard = "Gustnado Advisory";
            }
        }
        // Clusters escalate the categorical risk: three storms with any severe cell give at least
        // SLIGHT, five storms with three severe give ENHANCED.
        if (storms >= 3 && severe > 0) categorical = SpcRisk.max(categorical, SpcRisk.SLIGHT);
        if (storms >= 5 && severe >= 3) categorical = SpcRisk.max(categorical, SpcRisk.ENHANCED);
        // Two or more tornadic cells with tornado risk already ENHANCED or above give at least
        // MODERATE.
        if (tornadoes >= 2 && tornado.severity() >= SpcRisk.ENHANCED.severity()) tornado = SpcRisk.max(tornado, SpcRisk.MODERATE);
        if (squallLines > 0 && storms >= 3) wind = SpcRisk.max(wind, SpcRisk.ENHANCED);
        // The categorical risk always ends at least as high as the highest single hazard risk.
        categorical = SpcRisk.max(categorical, tornado);
        categorical = SpcRisk.max(categorical, wind);
        categorical = SpcRisk.max(categorical, hail);
        return new Outlook(categorical, tornado, wind, hail, hazard, storms, severe, maxWindMph);
    }

    /**
     * Fire whirls are ranked by wind speed, flammagenitus and wildfires by radius; for example, a
     * wildfire of radius 80 gives ENHANCED. With fire risk disabled in config every fire event
     * yields NONE.
     */
    private static SpcRisk fireRisk(AddonWeatherEvent event) {
        if (!Config.FIRE_WEATHER_RISK_ENABLED.get()) {
            return SpcRisk.NONE;
        }
        if (event.type() == StormSubtype.FIRE_WHIRL) {
            return event.maxWindMph() >= 105.0F ? SpcRisk.MODERATE : event.maxWindMph() >= 82.0F ? SpcRisk.ENHANCED : SpcRisk.SLIGHT;
        }
        if (event.type() == StormSubtype.FLAMMAGENITUS) {
            return event.radius() >= 160.0F ? SpcRisk.ENHANCED : SpcRisk.SLIGHT;
        }
        if (event.radius() >= 110.0F) return SpcRisk.MODERATE;
        if (event.radius() >= 75.0F) return SpcRisk.ENHANCED;
        if (event.radius() >= 45.0F) return SpcRisk.SLIGHT;
        return SpcRisk.MARGINAL;
    }

    /**
     * Scores only circulating storms (tornado subtypes, or any satellite tornadoes) from three
     * parts: environment, vortex and wind. Example: CAPE 2100, shear 15 and mode index 0.5 give
     * environment 0.19+0.21+0.10=0.50; mesocyclone 0.8, wall-cloud rotation 0.6 and inflow 0.5
     * give vortex 0.69; 90 mph gives wind 0.5. The score is 0.17+0.2346+0.16=0.5646, which maps to
     * ENHANCED.
     */
    private static SpcRisk tornadoRisk(StormObject storm, DynamicStormState state, StormSubtype subtype) {
        if (storm == null || state == null) {
            return SpcRisk.NONE;
        }
        boolean circulation = subtype == StormSubtype.TORNADO
                || subtype == StormSubtype.SATELLITE_TORNADO
                || !state.satelliteTornadoes().isEmpty();
        if (!circulation) {
            return SpcRisk.NONE;
        }
        double environment = 0.0D;
        // Environment stays 0 when the storm has no manager, server world or position, so the
        // score then rests on vortex and wind alone.
        if (storm.manager != null && storm.manager.getWorld() instanceof ServerLevel level && storm.pos != null) {
            DailySpcOutlook daily = DailySpcOutlookService.current(level, BlockPos.containing(storm.pos));
            ThermodynamicProfile profile = daily.profile();
            environment = Mth.clamp(profile.capeJkg() / 4200.0D, 0.0D, 1.0D) * 0.38D
                    + Mth.clamp(profile.deepLayerShearMps() / 30.0D, 0.0D, 1.0D) * 0.42D
                    + profile.stormModeIndex() * 0.20D;
        }
        double vortex = state.mesocycloneStrength() * 0.55D
                + state.wallCloudRotationStrength() * 0.25D
                + state.inflowStrength() * 0.20D;
        double windSignal = Mth.clamp(TornadoWindField.maxWindMph(storm) / 180.0D, 0.0D, 1.0D);
        double score = environment * 0.34D + vortex * 0.34D + windSignal * 0.32D;
        if (state.isAbsorbedOrDecaying()) {
            score *= 0.35D;
        }
        if (score >= 0.84D) return SpcRisk.HIGH;
        if (score >= 0.68D) return SpcRisk.MODERATE;
        if (score >= 0.50D) return SpcRisk.ENHANCED;
        if (score >= 0.30D) return SpcRisk.SLIGHT;
        // Any circulating storm below 0.30 still gets MARGINAL rather than NONE.
        return SpcRisk.MARGINAL;
    }

    /**
     * Stages are tested from highest down, so the first match wins; native hurricanes and tropical
     * cyclones reach HIGH or MODERATE whatever their stage.
     */
    private static SpcRisk windRisk(StormObject storm) {
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE5 || DynamicStormController.isNativeHurricane(storm)) return SpcRisk.HIGH;
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE4 || DynamicStormController.isNativeTropicalCyclone(storm)) return SpcRisk.MODERATE;
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE2) return SpcRisk.ENHANCED;
        if (storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND) return SpcRisk.SLIGHT;
        return SpcRisk.NONE;
    }

    private static SpcRisk hailRisk(StormObject storm) {
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE4) return SpcRisk.MODERATE;
        if (storm.levelCurIntensityStage >= StormObject.STATE_STAGE2) return SpcRisk.ENHANCED;
        if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL) return SpcRisk.SLIGHT;
        return SpcRisk.NONE;
    }

    /**
     * Any squall line is at least SLIGHT; for example, 80 mph gives MODERATE.
     */
    private static SpcRisk squallLineWindRisk(float maxWindMph) {
        if (maxWindMph >= 90.0F) return SpcRisk.HIGH;
        if (maxWindMph >= 75.0F) return SpcRisk.MODERATE;
        if (maxWindMph >= 58.0F) return SpcRisk.ENHANCED;
        return SpcRisk.SLIGHT;
    }

    private static SpcRisk bump(SpcRisk risk) {
        return SpcRisk.fromSeverity(risk.severity() + 1);
    }

    public record Outlook(SpcRisk categorical, SpcRisk tornado, SpcRisk wind, SpcRisk hail, String hazard,
                          int stormCount, int severeCount, double maxWindMph) {
        /**
         * Mode 1 selects tornado, 2 wind, 3 hail; any other value, including 0 or negative
         * numbers, selects the categorical risk.
         */
        public SpcRisk riskForMode(int mode) {
            return switch (mode) {
                case 1 -> tornado;
                case 2 -> wind;
                case 3 -> hail;
                default -> categorical;
            };
        }
    }
}
