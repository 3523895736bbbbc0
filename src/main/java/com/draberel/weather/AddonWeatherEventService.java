/*
 * Runs the addon's extra weather events (dust and snow devils, gustnadoes, landspouts,
 * waterspouts, squall lines, hurricanes and cyclones) for each server dimension, alongside the
 * Weather2 storm manager. tick() advances every stored event, drops expired or stranded ones,
 * steers and grounds the rest, and applies their wind to entities and blocks. On a slower cadence
 * it spawns new events from Weather2 storm cells and from the ground around players, then sends
 * each player the events near them. Three static maps keyed by dimension hold shared state: the
 * event lists, the visual entity UUID for each event id, and the lifted gustnado blocks being
 * steered in orbit. Whenever an event leaves the list, its entries in the other two maps must be
 * released as well. sampleWind, radarSnapshots and spawnCommandEvent read or extend the same event
 * lists for wind queries, radar display and command spawns.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.network.AddonWeatherEventSyncPayload;
import com.draberel.network.NetworkSafety;
import com.draberel.radar.RadarStormSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.config.ConfigMisc;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

/**
 * Holds no instance state: every member is static, and all runtime data sits in maps keyed by
 * dimension, so each ServerLevel keeps its own events, visual entities and carried debris.
 */
public final class AddonWeatherEventService {
    private static final boolean FIRE_WEATHER_ENABLED = false;
    /**
     * Tag value written into StormObject.spawnerUUID on Weather2 cells that this class creates or
     * reshapes for squall lines. isSquallLineHelperStorm compares against it, so changing the
     * string makes storms already carrying the old tag stop matching.
     */
    private static final String SQUALL_LINE_HELPER_UUID = "00000000-0000-0000-0000-000000000001";
    /**
     * Tag value written into spawnerUUID by configureHurricaneRainCore. The candidate checks use
     * isHurricaneHelperStorm to exclude these cells from landspout, gustnado, waterspout and
     * squall-line logic.
     */
    private static final String HURRICANE_HELPER_UUID = "00000000-0000-0000-0000-000000000002";
    /**
     * Live event list per dimension, filled lazily by eventsFor. Entries leave the list only
     * through the iterator in tick(). The list's insertion order is the order in which events are
     * ticked and synced.
     */
    private static final Map<ResourceKey<Level>, List<AddonWeatherEvent>> EVENTS = new HashMap<>();

    private AddonWeatherEventService() {
    }

    /**
     * Advances all events of one dimension by one server tick. Removals, steering, impacts and
     * spawning happen in a fixed order, and syncing comes last so players see the state left by
     * this call.
     */
    public static void tick(ServerLevel level) {
        List<AddonWeatherEvent> events = eventsFor(level);
        // Events born during iteration (surface transitions) are queued here and appended after
        // the loop, because adding to the list while its iterator is open would throw
        // ConcurrentModificationException.
        List<AddonWeatherEvent> pendingTransitions = new ArrayList<>();
        long gameTime = level.getGameTime();
        Iterator<AddonWeatherEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            AddonWeatherEvent event = iterator.next();
            // Any wildfire, fire whirl or flammagenitus found in the list is removed at once. Its
            // carried debris and visual entity are released first so neither map keeps an entry
            // for a dead id.
            if (isFireWeather(event.type())) {
                releaseGustnadoDebris(level, event);
                releaseVortexEntity(level, event);
                iterator.remove();
                continue;
            }
            // Expiry is checked before the surface test, so an expired waterspout that drifted
            // onto land vanishes rather than turning into a landspout.
            if (event.expired(gameTime)) {
                releaseGustnadoDebris(level, event);
                releaseVortexEntity(level, event);
                iterator.remove();
                continue;
            }
            // The debris and entity are released before trySurfaceTransition runs. A replacement
            // queued by that call gets a new id and a new entity once the loop ends.
            if (invalidSurface(level, event)) {
                releaseGustnadoDebris(level, event);
                releaseVortexEntity(level, event);
                trySurfaceTransition(level, event, pendingTransitions, gameTime);
                iterator.remove();
                continue;
            }
            // Squall lines keep the motion set at detection or refresh. Every other event is
            // re-steered each tick from WindSteeringManager before it moves.
            if (event.type() != StormSubtype.SQUALL_LINE) {
                event.setMotion(WindSteeringManager.addonSteeringVector(level, event));
            }
            event.tick();
            // Runs after event.tick(), so the new horizontal position is what gets re-heighted.
            // Lines, floaters and flammagenitus are skipped inside snapEventToSurface.
            snapEventToSurface(level, event);
            if (event.type() == StormSubtype.GUSTNADO) {
                // Steers the falling blocks already lifted by this gustnado every tick. Picking up
                // new blocks happens later, inside applyImpacts.
                maintainGustnadoDebris(level, event);
            }
            syncVortexEntity(level, event);
            // Runs every 40 ticks, which is two seconds. maintainHurricaneWeather returns at once
            // for anything but HURRICANE, so for cyclones this call changes nothing.
            if ((event.type() == StormSubtype.HURRICANE || event.type() == StormSubtype.CYCLONE) && gameTime % 40L == 0L) {
                maintainHurricaneWeather(level, event);
            }
            if (event.type() == StormSubtype.WILDFIRE && gameTime % 20L == 0L) {
                maintainWildfire(level, event);
                AddonWeatherEvent fireWhirl = maybeCreateFireWhirlFromWildfire(level, events, event, gameTime);
                if (fireWhirl != null) {
                    pendingTransitions.add(fireWhirl);
                }
                AddonWeatherEvent flammagenitus = maybeCreateFlammagenitusFromWildfire(level, events, event, gameTime);
                if (flammagenitus != null) {
                    pendingTransitions.add(flammagenitus);
                }
            } else if (event.type() == StormSubtype.FIRE_WHIRL && gameTime % 8L == 0L) {
                maintainFireWhirlPath(level, event);
            }
            // && binds tighter than ||, so gustnadoes hit every tick and squall lines on even
            // ticks. Every other type hits only when gameTime % 4 == 0. Example: at gameTime 6 a
            // squall line applies impacts, while a dust devil waits until tick 8.
            boolean fastBoundary = event.type() == StormSubtype.GUSTNADO
                || event.type() == StormSubtype.SQUALL_LINE && gameTime % 2L == 0L;
            if (!fastBoundary && gameTime % 4L != 0L) {
                continue;
            }
            applyImpacts(level, event);
        }
        // Transition events are added only after every old event has been ticked. They first move
        // and hit on the next call to tick().
        if (!pendingTransitions.isEmpty()) {
            for (AddonWeatherEvent pending : pendingTransitions) {
                addEventAndEntity(level, events, pending);
            }
        }
        // The configured interval is floored at 20 ticks. A setting of 5 still scans once per
        // second, and 0 cannot make the modulo below divide by zero.
        int scanInterval = Math.max(20, Config.PERFORMANCE_STORM_SCAN_INTERVAL_TICKS.get());
        if (gameTime % scanInterval == 0L) {
            spawnFromWeather2(level, events, gameTime);
            spawnDustDevils(level, events, gameTime);
            spawnSnowDevils(level, events, gameTime);
            spawnFireWeather(level, events, gameTime);
        }
        // Once per second, every player in the dimension is sent the events within sync range,
        // including an empty list when none are near.
        if (gameTime % 20L == 0L) {
            sync(level, events);
        }
    }

    /**
     * Returns an unmodifiable copy, so callers can iterate it while tick() removes or adds events
     * in the live list.
     */
    public static List<AddonWeatherEvent> activeEvents(ServerLevel level) {
        return List.copyOf(eventsFor(level));
    }

    /**
     * Both helpers treat a null storm as not tagged. They compare spawnerUUID with equals, so a
     * null spawnerUUID also yields false.
     */
    public static boolean isSquallLineHelperStorm(StormObject storm) {
        return storm != null && SQUALL_LINE_HELPER_UUID.equals(storm.spawnerUUID);
    }

    public static boolean isHurricaneHelperStorm(StormObject storm) {
        return storm != null && HURRICANE_HELPER_UUID.equals(storm.spawnerUUID);
    }

    /**
     * Creates one event on request and returns its snapshot, or null. It returns null when level
     * or type is null, for the three fire subtypes, and for any subtype without a switch case,
     * such as FLOATER_TORNADO. Wind and size arguments may be NaN to take each subtype's default.
     */
    public static AddonWeatherEvent spawnCommandEvent(
        ServerLevel level,
        StormSubtype type,
        Vec3 position,
        Vec3 forward,
        double requestedWindMph,
        double requestedSizeBlocks
    ) {
        if (level == null || type == null || isFireWeather(type)) {
            return null;
        }

        // Motion direction is the horizontal part of forward, normalised. A null or near-vertical
        // forward, whose horizontal length squared is below 1e-5, falls back to +X so normalize
        // never sees a zero vector.
        Vec3 direction = forward == null || forward.horizontalDistanceSqr() < 0.00001
            ? new Vec3(1.0, 0.0, 0.0)
            : new Vec3(forward.x, 0.0, forward.z).normalize();
        Vec3 requestedPosition = position == null ? Vec3.atCenterOf(level.getSharedSpawnPos()) : position;
        // Surface height is resolved per subtype. Water-bound types hunt for nearby water, land
        // types hunt for land, and squall lines are lifted to cloud height.
        Vec3 center = commandSurfacePos(level, requestedPosition, type);
        long gameTime = level.getGameTime();
        // Every case picks finite arguments, otherwise the default, then clamps to the subtype's
        // range. Example for DUST_DEVIL: wind NaN becomes 42 mph, wind 100 becomes 72, and size
        // 0.5 becomes radius 1.
        AddonWeatherEvent event = switch (type) {
            case DUST_DEVIL -> {
                float wind = commandFloat(requestedWindMph, 42.0, 18.0, 72.0);
                float radius = commandFloat(requestedSizeBlocks, 5.0, 1.0, 16.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.DUST_DEVIL, center,
                    direction.scale(0.052), radius, wind, gameTime, gameTime + 6000L);
            }
            case SNOW_DEVIL -> {
                float wind = commandFloat(requestedWindMph, 30.0, 12.0, 62.0);
                float radius = commandFloat(requestedSizeBlocks, 4.0, 1.0, 14.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.SNOW_DEVIL, center,
                    direction.scale(0.048), radius, wind, gameTime, gameTime + 3600L);
            }
            case GUSTNADO -> {
                float wind = commandFloat(requestedWindMph, 76.0, 45.0, 110.0);
                float radius = commandFloat(requestedSizeBlocks, 7.0, 2.0, 20.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.GUSTNADO, center,
                    direction.scale(0.095), radius, wind, gameTime, gameTime + gustnadoLifetimeTicks(level, true));
            }
            case FIRE_WHIRL -> {
                float wind = commandFloat(requestedWindMph, 82.0, 42.0, 130.0);
                float radius = commandFloat(requestedSizeBlocks, 6.0, 2.0, 18.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.FIRE_WHIRL, center,
                    direction.scale(0.050), radius, wind, gameTime, gameTime + 4800L);
            }
            case LANDSPOUT -> {
                float wind = commandFloat(requestedWindMph, 88.0, 35.0, 135.0);
                float radius = commandFloat(requestedSizeBlocks, 11.0, 2.0, 34.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.LANDSPOUT, center,
                    direction.scale(0.056), radius, wind, gameTime, gameTime + 9600L);
            }
            case WATERSPOUT -> {
                float wind = commandFloat(requestedWindMph, 72.0, 30.0, 95.0);
                float radius = commandFloat(requestedSizeBlocks, 9.0, 2.0, 30.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.WATERSPOUT, center,
                    direction.scale(0.038), radius, wind, gameTime, gameTime + waterspoutLifetimeTicks(level));
            }
            // For squall lines the size argument is the line length, laid out across the travel
            // direction and centred on center. Example: direction +X gives axis (0,0,1), and
            // length 760 puts start 380 blocks toward -Z and end 380 toward +Z. Thickness is
            // always the 160 default clamped to the configured limit, because NaN is passed.
            case SQUALL_LINE -> {
                float wind = commandFloat(requestedWindMph, 78.0, 40.0, 120.0);
                double length = commandDouble(requestedSizeBlocks, 760.0, 180.0, 1600.0);
                Vec3 axis = new Vec3(-direction.z, 0.0, direction.x);
                Vec3 start = center.add(axis.scale(-length * 0.5));
                Vec3 end = center.add(axis.scale(length * 0.5));
                DailySpcOutlook outlook = DailySpcOutlookService.current(level, BlockPos.containing(center));
                long expire = gameTime + squallLineLifetimeTicks(level, outlook, wind);
                yield AddonWeatherEvent.squallLine(nextId(gameTime, level), start, end, direction.scale(0.095),
                    commandFloat(Double.NaN, 160.0, 72.0, Config.SQUALL_LINE_MAX_THICKNESS_BLOCKS.get()), wind, gameTime, expire);
            }
            // 1,296,000 ticks is 54 in-game days of 24000 ticks. The CYCLONE case's 720,000 is 30
            // days.
            case HURRICANE -> {
                float wind = commandFloat(requestedWindMph, 105.0, 74.0, 185.0);
                float radius = commandFloat(requestedSizeBlocks, 720.0, 260.0, 1600.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.HURRICANE, center,
                    direction.scale(0.014), radius, wind, gameTime, gameTime + 1296000L);
            }
            case CYCLONE -> {
                float wind = commandFloat(requestedWindMph, 72.0, 34.0, 130.0);
                float radius = commandFloat(requestedSizeBlocks, 420.0, 140.0, 920.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.CYCLONE, center,
                    direction.scale(0.020), radius, wind, gameTime, gameTime + 720000L);
            }
            case WILDFIRE -> {
                float wind = commandFloat(requestedWindMph, 24.0, 0.0, 70.0);
                float radius = commandFloat(requestedSizeBlocks, 72.0, 20.0, 260.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.WILDFIRE, center,
                    direction.scale(0.010), radius, wind, gameTime, gameTime + 21600L);
            }
            case FLAMMAGENITUS -> {
                float radius = commandFloat(requestedSizeBlocks, 110.0, 32.0, 420.0);
                yield new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.FLAMMAGENITUS, center,
                    direction.scale(0.012), radius, 0.0F, gameTime, gameTime + 19200L);
            }
            default -> null;
        };
        if (event == null) {
            return null;
        }

        // Squall lines, hurricanes and cyclones go into the list with no visual entity. Their side
        // effects on Weather2 are applied here once: seeding line cells, or raising rain flags for
        // a hurricane. Every other type goes through addEventAndEntity to get its entity.
        List<AddonWeatherEvent> events = eventsFor(level);
        if (event.type() == StormSubtype.SQUALL_LINE || event.type() == StormSubtype.HURRICANE || event.type() == StormSubtype.CYCLONE) {
            events.add(event);
            if (event.type() == StormSubtype.SQUALL_LINE) {
                seedWeather2SquallLineStorms(level, event.lineStart(), event.lineEnd(), event.motion(), event.maxWindMph(), gameTime);
            } else {
                maintainHurricaneWeather(level, event);
            }
        } else {
            addEventAndEntity(level, events, event);
        }
        // Syncs right away rather than waiting for tick()'s 20-tick cycle, so the new event
        // reaches nearby players in the same tick.
        sync(level, events);
        return event.snapshot();
    }

    /**
     * Returns the single strongest sample among all events at a point. Samples are not added
     * together, so overlapping events never give more wind than the strongest one alone. EVENTS is
     * read with get, which never creates an empty list for a dimension.
     */
    public static TornadoWindField.WindSample sampleWind(Level level, Vec3 position) {
        List<AddonWeatherEvent> events = EVENTS.get(level.dimension());
        if (events == null || events.isEmpty() || !Config.WINDFIELD_ENABLED.get()) {
            return TornadoWindField.WindSample.CALM;
        }
        TornadoWindField.WindSample strongest = TornadoWindField.WindSample.CALM;
        for (AddonWeatherEvent event : events) {
            TornadoWindField.WindSample sample = sampleEventWind(event, position);
            if (sample.speedMph() > strongest.speedMph()) {
                strongest = sample;
            }
        }
        return strongest;
    }

    /**
     * Builds one radar entry per event within range, measured as full 3D distance from the radar.
     * Vortex events also carry a rotation value and a stage. Line events report their length as
     * width, and point events report twice their radius.
     */
    public static List<RadarStormSnapshot> radarSnapshots(ServerLevel level, Vec3 radarPos, int range) {
        List<RadarStormSnapshot> snapshots = new ArrayList<>();
        for (AddonWeatherEvent event : activeEvents(level)) {
            if (event.position().distanceTo(radarPos) > range) {
                continue;
            }
            SpcRisk risk = riskForEvent(event);
            boolean vortex = event.type() == StormSubtype.LANDSPOUT
                || event.type() == StormSubtype.WATERSPOUT
                || event.type() == StormSubtype.DUST_DEVIL
                || event.type() == StormSubtype.SNOW_DEVIL
                || event.type() == StormSubtype.GUSTNADO
                || event.type() == StormSubtype.FIRE_WHIRL
                || event.type() == StormSubtype.FLOATER_TORNADO;
            float width = event.isLine() && event.lineStart() != null && event.lineEnd() != null
                ? (float) event.lineStart().distanceTo(event.lineEnd()) : event.radius() * 2.0F;
            // Landspouts, dust devils and snow devils never get a rotation value. Vortex flags can
            // still be set for them.
            boolean dopplerSignature = event.type() != StormSubtype.LANDSPOUT
                && event.type() != StormSubtype.DUST_DEVIL
                && event.type() != StormSubtype.SNOW_DEVIL;
            // Landspout wind is capped at 135 mph for radar, matching the cap applied when their
            // entity is built.
            float eventWind = event.type() == StormSubtype.LANDSPOUT ? Math.min(135.0F, event.maxWindMph()) : event.maxWindMph();
            // The rotation value converts mph to metres per second (0.44704) and keeps 36 percent
            // of it. At 100 mph that is 44.704 × 0.36, about 16.1. It is zero for non-vortex
            // events and for the three types without a signature.
            snapshots.add(new RadarStormSnapshot(
                event.id(), event.type().label(), risk.label(), risk.severity(), risk.color(),
                event.position().x, event.position().z, event.motion().x, event.motion().z, width,
                eventWind, reflectivity(event), radialVelocity(radarPos, event.position(), event.motion()),
                vortex && dopplerSignature ? eventWind * 0.44704 * 0.36 : 0.0, dopplerSignature && (event.type() == StormSubtype.WATERSPOUT || event.type() == StormSubtype.GUSTNADO), 0, vortex,
                event.position().x, event.position().z, event.position().x, event.position().z,
                vortex, vortex ? inferredStage(eventWind) : 0, vortex ? inferredStageLabel(eventWind) : ""
            ));
        }
        return snapshots;
    }

    /**
     * Creates the dimension's list on first use, so callers may add to the returned list directly.
     */
    private static List<AddonWeatherEvent> eventsFor(ServerLevel level) {
        return EVENTS.computeIfAbsent(level.dimension(), key -> new ArrayList<>());
    }

    /**
     * Runs once per scan interval from tick(). It visits every live Weather2 cell that is not
     * absorbed or decaying, first clearing its waterspout tag if needed. It then offers water
     * cells to the waterspout and hurricane spawners, and land cells to the landspout and gustnado
     * spawners. Finally it tries to build a squall line from every thunder-stage cell seen.
     */
    private static void spawnFromWeather2(ServerLevel level, List<AddonWeatherEvent> events, long gameTime) {
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return;
        }
        List<StormObject> activeCells = new ArrayList<>();
        for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
            if (!(object instanceof StormObject storm) || storm.pos == null || storm.isDead || DynamicStormController.isAbsorbedOrDecaying(storm)) {
                continue;
            }
            applyNativeWaterspoutTag(level, manager, storm);
            // Cells are collected before the vortex cap is checked, so squall-line detection still
            // sees every thunder-stage cell once the addon cap is reached.
            if (storm.levelCurIntensityStage >= StormObject.STATE_THUNDER) {
                activeCells.add(storm);
            }
            // Once the list holds MAX_ADDON_VORTICES events, of any type, no further spawns are
            // tried from cells in this pass. Tagging and cell collection go on.
            if (events.size() >= Config.MAX_ADDON_VORTICES.get()) {
                continue;
            }
            boolean water = DynamicStormController.isOverWaterOrOcean(level, storm.pos.x, storm.pos.z);
            if (water) {
                maybeSpawnWaterspout(level, events, storm, gameTime);
                maybeSpawnHurricane(level, manager, events, storm, gameTime);
            } else {
                maybeSpawnLandspout(level, events, storm, gameTime);
                maybeSpawnGustnado(level, events, storm, gameTime);
            }
        }
        detectSquallLine(level, events, activeCells, gameTime);
    }

    /**
     * Rolls for a landspout near a growing land cell that is below tornado stage. It needs the
     * daily outlook to allow landspouts and no landspout within 180 blocks of the cell. The chance
     * multiplies the configured base, the outlook scale, the supercell multiplier floored at 0.35,
     * and a front boost.
     */
    private static void maybeSpawnLandspout(ServerLevel level, List<AddonWeatherEvent> events, StormObject storm, long gameTime) {
        if (!isLandspoutCandidate(storm) || hasNearbyAddonEvent(events, StormSubtype.LANDSPOUT, storm.pos, 180.0)) {
            return;
        }
        DailySpcOutlook outlook = DailySpcOutlookService.current(level, BlockPos.containing(storm.pos));
        if (!outlook.allowsLandspouts()) {
            return;
        }
        double frontBoost = 1.0 + DynamicStormController.frontConvergence(storm) * 0.85;
        // Example: base 0.02, scale 1.0, supercell multiplier 0.8 and front convergence 0.5 give
        // 0.02 × 1.0 × 0.8 × 1.425 = 0.0228 per scan. A product of 1 or more always passes,
        // because nextDouble() is below 1.
        double chance = Config.LANDSPOUT_SPAWN_CHANCE.get()
            * Config.DAILY_SPC_SPAWN_MULTIPLIER_SCALE.get()
            * Math.max(0.35, outlook.supercellSpawnMultiplier())
            * frontBoost;
        if (level.random.nextDouble() > chance) {
            return;
        }
        // The spout lands 28 to 90 blocks from the cell in a random direction. It is dropped if
        // that point is over water, which leaves that case to the waterspout path.
        Vec3 offset = randomOffset(level, 28.0, 90.0);
        Vec3 pos = surfacePos(level, storm.pos.add(offset));
        if (DynamicStormController.isOverWaterOrOcean(level, pos.x, pos.z)) {
            return;
        }
        // The wind draw covers 62 to 100 mph, so the 135 cap here never binds. Lifetime is 300 to
        // 919 ticks.
        float wind = Math.min(135.0F, 62.0F + level.random.nextFloat() * 38.0F);
        float radius = 4.0F + level.random.nextFloat() * 12.0F;
        // The spout inherits 40 percent of the cell's motion plus a small random drift. With no
        // cell motion, it gets a random drift of 0.035 to 0.085 blocks per tick.
        Vec3 motion = storm.motion == null ? randomMotion(level, 0.035, 0.085) : storm.motion.scale(0.4).add(randomMotion(level, 0.018, 0.045));
        addEventAndEntity(level, events, new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.LANDSPOUT, pos, motion, radius, wind, gameTime, gameTime + 300L + level.random.nextInt(620)));
    }

    /**
     * Water counterpart of maybeSpawnLandspout. It only accepts weak, growing or normal cells in
     * light cloud wind (isFairWeatherWaterspoutCandidate), and the spawn point must itself be over
     * water.
     */
    private static void maybeSpawnWaterspout(ServerLevel level, List<AddonWeatherEvent> events, StormObject storm, long gameTime) {
        if (!isFairWeatherWaterspoutCandidate(storm) || hasNearbyAddonEvent(events, StormSubtype.WATERSPOUT, storm.pos, 180.0)) {
            return;
        }
        DailySpcOutlook outlook = DailySpcOutlookService.current(level, BlockPos.containing(storm.pos));
        double chance = Config.WATERSPOUT_SPAWN_CHANCE.get()
            * Config.DAILY_SPC_SPAWN_MULTIPLIER_SCALE.get()
            * Math.max(0.60, outlook.windProbability() + 0.75);
        if (level.random.nextDouble() > chance) {
            return;
        }
        Vec3 offset = randomOffset(level, 20.0, 110.0);
        Vec3 pos = surfacePos(level, storm.pos.add(offset));
        if (!DynamicStormController.isOverWaterOrOcean(level, pos.x, pos.z)) {
            return;
        }
        float wind = 45.0F + level.random.nextFloat() * 40.0F;
        float radius = 3.5F + level.random.nextFloat() * 9.0F;
        Vec3 motion = storm.motion == null ? randomMotion(level, 0.018, 0.055) : storm.motion.scale(0.24).add(randomMotion(level, 0.008, 0.032));
        addEventAndEntity(level, events, new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.WATERSPOUT, pos, motion, radius, wind, gameTime, gameTime + waterspoutLifetimeTicks(level)));
    }

    /**
     * nextInt(12001) returns 0 to 12000, so lifetimes span 6000 to 18000 ticks.
     */
    private static long waterspoutLifetimeTicks(ServerLevel level) {
        return 6000L + level.random.nextInt(12001);
    }

    /**
     * Gustnadoes spawn ahead of a land cell's outflow. The cell must be at least thunder stage and
     * high-wind, hail, precipitating or growing. No gustnado may lie within 140 blocks of the cell
     * or within 110 blocks of the chosen point.
     */
    private static void maybeSpawnGustnado(ServerLevel level, List<AddonWeatherEvent> events, StormObject storm, long gameTime) {
        if (!Config.GUSTNADOES_ENABLED.get() || events.size() >= Config.MAX_ADDON_VORTICES.get()) {
            return;
        }
        if (!isGustnadoCandidate(storm) || hasNearbyAddonEvent(events, StormSubtype.GUSTNADO, storm.pos, 140.0)) {
            return;
        }
        DailySpcOutlook outlook = DailySpcOutlookService.current(level, BlockPos.containing(storm.pos));
        // The outflow factor adds 0.35 for high-wind cells and 0.15 for precipitating ones,
        // floored at 0.55. Example: windProbability 0.3 on a precipitating high-wind cell gives
        // 0.8.
        double severeOutflow = Math.max(0.55, outlook.windProbability()
            + (storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND ? 0.35 : 0.0)
            + (storm.isPrecipitating() ? 0.15 : 0.0));
        double frontBoost = 1.0 + DynamicStormController.frontConvergence(storm) * 0.70;
        // enabledChance raises a positive configured chance to at least 0.045 and keeps 0 as off.
        double chance = enabledChance(Config.GUSTNADO_SPAWN_CHANCE.get(), 0.045)
            * Config.DAILY_SPC_SPAWN_MULTIPLIER_SCALE.get()
            * severeOutflow
            * frontBoost;
        if (level.random.nextDouble() > chance) {
            return;
        }
        Vec3 forward = stormForward(level, storm);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        // The point lies 54 to 184 blocks ahead of the cell along its heading, shifted up to 85
        // blocks either side.
        Vec3 pos = surfacePos(level, storm.pos
            .add(forward.scale(54.0 + level.random.nextDouble() * 130.0))
            .add(right.scale((level.random.nextDouble() - 0.5) * 170.0)));
        if (DynamicStormController.isOverWaterOrOcean(level, pos.x, pos.z)
            || hasNearbyAddonEvent(events, StormSubtype.GUSTNADO, pos, 110.0)) {
            return;
        }
        float wind = gustnadoWindMph(level, outlook, storm);
        float radius = 2.5F + level.random.nextFloat() * 5.5F;
        // Moves mostly along the cell's heading at 0.045 to 0.12 blocks per tick, with a small
        // sideways part of at most ±0.0125.
        Vec3 motion = forward.scale(0.045 + level.random.nextDouble() * 0.075)
            .add(right.scale((level.random.nextDouble() - 0.5) * 0.025));
        addEventAndEntity(level, events, new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.GUSTNADO, pos, motion, radius, wind, gameTime, gameTime + gustnadoLifetimeTicks(level, false)));
    }

    /**
     * Turns a thunder-stage water cell that is not forming a tornado into a hurricane event. It
     * needs the hurricane season window at the cell, fewer than the configured number of active
     * hurricanes, and no hurricane within 1200 blocks.
     */
    private static void maybeSpawnHurricane(ServerLevel level, WeatherManagerServer manager, List<AddonWeatherEvent> events, StormObject storm, long gameTime) {
        if (!Config.HURRICANES_ENABLED.get() || !DailySpcOutlookService.hurricaneWindow(level, BlockPos.containing(storm.pos))) {
            return;
        }
        if (countEvents(events, StormSubtype.HURRICANE) >= Config.HURRICANE_MAX_ACTIVE.get()) {
            return;
        }
        if (storm.isTornadoFormingOrGreater() || storm.levelCurIntensityStage < StormObject.STATE_THUNDER) {
            return;
        }
        if (!DynamicStormController.isOverWaterOrOcean(level, storm.pos.x, storm.pos.z)) {
            return;
        }
        DailySpcOutlook outlook = DailySpcOutlookService.current(level, BlockPos.containing(storm.pos));
        double chance = Config.HURRICANE_SPAWN_CHANCE.get()
            * Config.DAILY_SPC_SPAWN_MULTIPLIER_SCALE.get()
            * Math.max(0.10, outlook.hurricaneSpawnMultiplier());
        if (level.random.nextDouble() > chance || hasNearbyAddonEvent(events, StormSubtype.HURRICANE, storm.pos, 1200.0)) {
            return;
        }
        // Radius is 420 to 960 blocks. Wind is 74 + 92 × windProbability plus up to 38 mph of
        // random gust, clamped to 74–185. Example: windProbability 0.5 with a 0.5 roll gives 74 +
        // 46 + 19 = 139 mph.
        float radius = 420.0F + level.random.nextFloat() * 540.0F;
        float wind = (float) Mth.clamp(74.0 + outlook.windProbability() * 92.0 + level.random.nextDouble() * 38.0, 74.0, 185.0);
        Vec3 motion = storm.motion != null && storm.motion.horizontalDistanceSqr() >= 0.00001
            ? storm.motion.scale(0.45)
            : randomMotion(level, 0.012, 0.040);
        // Reshapes the source cell into a tagged rain core. From then on isHurricaneHelperStorm
        // excludes it from every candidate check, which stops it feeding further spouts,
        // gustnadoes or squall lines.
        configureHurricaneRainCore(storm, motion, wind, radius);
        // Lifetime is 1200 × (8 to 27) ticks, so 9600 to 32400. The event has no visual entity,
        // and the rain flags are raised at once on the event just appended.
        events.add(new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.HURRICANE, surfacePos(level, storm.pos), motion, radius, wind, gameTime, gameTime + 1200L * (8L + level.random.nextInt(20))));
        maintainHurricaneWeather(level, events.get(events.size() - 1));
    }

    /**
     * Rolls once per player per scan for a dust devil. The world must not be raining or
     * thundering, the time must fall in the midday window, and the daily outlook at the world
     * spawn must favour dust devils.
     */
    private static void spawnDustDevils(ServerLevel level, List<AddonWeatherEvent> events, long gameTime) {
        if (!Config.DUST_DEVILS_ENABLED.get() || events.size() >= Config.MAX_ADDON_VORTICES.get() || level.isRaining() || level.isThundering()) {
            return;
        }
        if (!isDryAfternoon(level)) {
            return;
        }
        DailySpcOutlook outlook = DailySpcOutlookService.current(level, level.getSharedSpawnPos());
        if (!outlook.favorsDustDevils()) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            double chance = enabledChance(Config.DUST_DEVIL_SPAWN_CHANCE.get(), 0.018)
                * Config.DAILY_SPC_SPAWN_MULTIPLIER_SCALE.get()
                * Math.max(0.35, outlook.dustDevilSpawnMultiplier());
            // The cap is re-checked for each player, because earlier players in the same loop may
            // have filled the list.
            if (events.size() >= Config.MAX_ADDON_VORTICES.get() || level.random.nextDouble() > chance) {
                continue;
            }
            // The point lies 48 to 180 blocks from the player. It needs a loaded chunk, no rain
            // there, open sky, and hot dry ground below. No thunder-stage Weather2 cell may be
            // within 260 blocks, and no dust devil within 96.
            Vec3 candidate = surfacePos(level, player.position().add(randomOffset(level, 48.0, 180.0)));
            BlockPos pos = BlockPos.containing(candidate);
            if (!level.isLoaded(pos) || level.isRainingAt(pos) || !level.canSeeSky(pos.above()) || !hotDrySurface(level, pos)) {
                continue;
            }
            if (hasNearbyWeather2Storm(level, candidate, 260.0)) {
                continue;
            }
            if (hasNearbyAddonEvent(events, StormSubtype.DUST_DEVIL, candidate, 96.0)) {
                continue;
            }
            // Wind is 24 to 58 mph, radius 1.5 to 6.5 blocks, and lifetime 160 to 679 ticks.
            float wind = 24.0F + level.random.nextFloat() * 34.0F;
            float radius = 1.5F + level.random.nextFloat() * 5.0F;
            int life = 160 + level.random.nextInt(520);
            addEventAndEntity(level, events, new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.DUST_DEVIL, candidate, randomMotion(level, 0.035, 0.095), radius, wind, gameTime, gameTime + life));
        }
    }

    /**
     * Same per-player pattern as dust devils, without a time or outlook gate. The chance is the
     * configured value times the outlook scale only. The ground must be snow or ice in a cold
     * biome, and invalidSurface later removes a snow devil that drifts off such ground.
     */
    private static void spawnSnowDevils(ServerLevel level, List<AddonWeatherEvent> events, long gameTime) {
        if (!Config.SNOW_DEVILS_ENABLED.get() || events.size() >= Config.MAX_ADDON_VORTICES.get() || level.isRaining() || level.isThundering()) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            double chance = Config.SNOW_DEVIL_SPAWN_CHANCE.get()
                * Config.DAILY_SPC_SPAWN_MULTIPLIER_SCALE.get();
            if (events.size() >= Config.MAX_ADDON_VORTICES.get() || level.random.nextDouble() > chance) {
                continue;
            }
            Vec3 candidate = surfacePos(level, player.position().add(randomOffset(level, 42.0, 170.0)));
            BlockPos pos = BlockPos.containing(candidate);
            if (!level.isLoaded(pos) || level.isRainingAt(pos) || !level.canSeeSky(pos.above()) || !snowDevilSurface(level, pos)) {
                continue;
            }
            if (hasNearbyWeather2Storm(level, candidate, 220.0)) {
                continue;
            }
            if (hasNearbyAddonEvent(events, StormSubtype.SNOW_DEVIL, candidate, 128.0)) {
                continue;
            }
            // Wind is 18 to 46 mph, radius 1.4 to 5.4 blocks, and lifetime 120 to 539 ticks.
            float wind = 18.0F + level.random.nextFloat() * 28.0F;
            float radius = 1.4F + level.random.nextFloat() * 4.0F;
            int life = 120 + level.random.nextInt(420);
            addEventAndEntity(level, events, new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.SNOW_DEVIL, candidate, randomMotion(level, 0.028, 0.068), radius, wind, gameTime, gameTime + life));
        }
    }

    private static void spawnFireWeather(ServerLevel level, List<AddonWeatherEvent> events, long gameTime) {
    }

    private static AddonWeatherEvent maybeCreateFireWhirlFromWildfire(ServerLevel level, List<AddonWeatherEvent> events, AddonWeatherEvent wildfire, long gameTime) {
        return null;
    }

    private static AddonWeatherEvent maybeCreateFlammagenitusFromWildfire(ServerLevel level, List<AddonWeatherEvent> events, AddonWeatherEvent wildfire, long gameTime) {
        return null;
    }

    private static void maintainWildfire(ServerLevel level, AddonWeatherEvent event) {
    }

    private static void maintainFireWhirlPath(ServerLevel level, AddonWeatherEvent event) {
    }

    /**
     * Decides whether the current thunder-stage cells form a squall line. If so, it builds a line
     * segment across their motion, placed ahead of them. It then either refreshes a nearby
     * existing line or adds a new one. Either way it reshapes the cells, seeds helper cells along
     * the line, and may spawn a gustnado at the gust front.
     */
    private static void detectSquallLine(ServerLevel level, List<AddonWeatherEvent> events, List<StormObject> cells, long gameTime) {
        if (!Config.SQUALL_LINES_ENABLED.get() || cells.isEmpty()) {
            return;
        }
        if (!DailySpcOutlookService.allowsSquallLines(level, level.getSharedSpawnPos())) {
            return;
        }
        List<StormObject> eligibleCells = new ArrayList<>();
        for (StormObject cell : cells) {
            if (isSquallLineCandidate(cell)) {
                eligibleCells.add(cell);
            }
        }
        int count = eligibleCells.size();
        if (count == 0) {
            return;
        }
        DailySpcOutlook outlook = DailySpcOutlookService.current(level, BlockPos.containing(eligibleCells.get(0).pos));
        boolean severeLinearSeed = false;
        int maxStage = StormObject.STATE_THUNDER;
        for (StormObject cell : eligibleCells) {
            maxStage = Math.max(maxStage, cell.levelCurIntensityStage);
            if (cell.levelCurIntensityStage >= StormObject.STATE_HIGHWIND
                || cell.levelCurIntensityStage >= StormObject.STATE_HAIL && cell.isPrecipitating()) {
                severeLinearSeed = true;
            }
        }
        // Too few eligible cells can still form a line when at least one is high-wind, or is hail
        // stage and precipitating.
        if (count < Config.SQUALL_LINE_MIN_CELLS.get() && !severeLinearSeed) {
            return;
        }
        double meanX = 0.0;
        double meanY = 0.0;
        double meanZ = 0.0;
        for (StormObject cell : eligibleCells) {
            meanX += cell.pos.x;
            meanY += cell.pos.y;
            meanZ += cell.pos.z;
        }
        meanX /= count;
        meanY /= count;
        meanZ /= count;

        // forward is the mean heading of the moving cells. When none move, it is the strongest
        // cell's heading from stormForward. The default line axis is forward turned 90 degrees.
        Vec3 averageMotion = averageStormMotion(eligibleCells);
        StormObject anchor = strongestStorm(eligibleCells);
        Vec3 forward = averageMotion.horizontalDistanceSqr() > 0.00001
            ? new Vec3(averageMotion.x, 0.0, averageMotion.z).normalize()
            : stormForward(level, anchor);
        Vec3 axis = new Vec3(-forward.z, 0.0, forward.x);
        double covXX = 0.0;
        double covXZ = 0.0;
        double covZZ = 0.0;
        for (StormObject cell : eligibleCells) {
            double dx = cell.pos.x - meanX;
            double dz = cell.pos.z - meanZ;
            covXX += dx * dx;
            covXZ += dx * dz;
            covZZ += dz * dz;
        }
        if (count >= 2) {
            // Half of atan2(2·covXZ, covXX − covZZ) is the angle of the cells' widest spread.
            // Example: cells at x = −200, 0, 200 on one z give covXX = 80000 and covXZ = covZZ =
            // 0, so the angle is 0 and the axis is +X.
            double axisAngle = 0.5 * Math.atan2(2.0 * covXZ, covXX - covZZ);
            Vec3 pcaAxis = new Vec3(Math.cos(axisAngle), 0.0, Math.sin(axisAngle));
            // The spread axis replaces the default only when it sits more than about 50 degrees
            // from forward (|dot| < 0.64), so cells strung out along their own path cannot turn
            // the line sideways. The sign flip keeps the axis on the same side as the default, so
            // start and end keep a stable orientation.
            if (Math.abs(pcaAxis.dot(forward)) < 0.64) {
                axis = pcaAxis;
                if (axis.dot(new Vec3(-forward.z, 0.0, forward.x)) < 0.0) {
                    axis = axis.scale(-1.0);
                }
            }
        }

        List<Double> projections = new ArrayList<>(count);
        double minProjection = Double.MAX_VALUE;
        double maxProjection = -Double.MAX_VALUE;
        double avgAbsPerp = 0.0;
        // Each cell gives its position along the axis and its absolute distance ahead of or behind
        // the centroid. The mean of the latter later widens the wind band.
        for (StormObject cell : eligibleCells) {
            double dx = cell.pos.x - meanX;
            double dz = cell.pos.z - meanZ;
            double projection = dx * axis.x + dz * axis.z;
            double perpendicular = Math.abs(dx * forward.x + dz * forward.z);
            projections.add(projection);
            minProjection = Math.min(minProjection, projection);
            maxProjection = Math.max(maxProjection, projection);
            avgAbsPerp += perpendicular;
        }
        avgAbsPerp /= count;
        float wind = squallLineWind(level, eligibleCells);
        double length = maxProjection - minProjection;
        // When every cell projects to the same point, as with a single cell, the length is built
        // from wind and outlook. Example: wind 70 and windProbability 0.5 give 360 + 12 × 8 + 130
        // = 586. Otherwise each end is padded by 120 + min(180, 1.35 × wind), which is 214.5 at 70
        // mph.
        if (length < 1.0) {
            length = 360.0 + Mth.clamp(wind - 58.0, 0.0, 40.0) * 8.0 + outlook.windProbability() * 260.0;
            minProjection = -length * 0.5;
            maxProjection = length * 0.5;
        } else {
            double padding = 120.0 + Math.min(180.0, wind * 1.35);
            minProjection -= padding;
            maxProjection += padding;
            length = maxProjection - minProjection;
        }
        if (length < 260.0) {
            return;
        }
        // With the full minimum cell count, any gap between neighbouring cells wider than max(360,
        // 0.62 × length) rejects the line as scattered storms. largestProjectionGap sorts the
        // projection list in place.
        if (count >= Config.SQUALL_LINE_MIN_CELLS.get() && largestProjectionGap(projections) > Math.max(360.0, length * 0.62)) {
            return;
        }
        // After clamping to 320–1280, the segment is re-centred on the centroid. Any lopsided
        // spread of cells is not kept.
        length = Mth.clamp(length, 320.0, 1280.0);
        minProjection = -length * 0.5;
        maxProjection = length * 0.5;

        double lineSpeed = averageMotion.horizontalDistanceSqr() > 0.00001
            ? Math.sqrt(averageMotion.horizontalDistanceSqr())
            : 0.065;
        Vec3 motion = forward.scale(Mth.clamp(lineSpeed, 0.035, 0.16));
        // The gust front leads the cells by 36 + 0.7 × wind, plus 10 blocks per stage above
        // thunder. Example: wind 70 one stage up gives 36 + 49 + 10 = 95 blocks ahead.
        double gustFrontLead = 36.0 + wind * 0.70 + Math.max(0, maxStage - StormObject.STATE_THUNDER) * 10.0;
        Vec3 center = squallLineAloftPos(level, new Vec3(meanX, meanY, meanZ).add(forward.scale(gustFrontLead)));
        Vec3 start = center.add(axis.scale(minProjection));
        Vec3 end = center.add(axis.scale(maxProjection));
        double maxThickness = Config.SQUALL_LINE_MAX_THICKNESS_BLOCKS.get();
        // Wind band half-thickness is mean cell offset + 92 + 0.78 × wind, clamped from 72 to the
        // configured maximum. Example: mean offset 40 at 70 mph gives 186.6.
        float windRadius = (float) Mth.clamp(avgAbsPerp + 92.0 + wind * 0.78, 72.0, maxThickness);
        long expireTick = gameTime + squallLineLifetimeTicks(level, outlook, wind);

        // A line already within max(360, 0.38 × length) of the new centre is moved and given a new
        // expiry instead of being duplicated. Its wind and thickness are not passed to
        // refreshLine. Only the first matching line is refreshed.
        for (AddonWeatherEvent event : events) {
            if (event.type() == StormSubtype.SQUALL_LINE
                && event.position().distanceTo(center) < Math.max(360.0, length * 0.38)) {
                event.refreshLine(start, end, motion, expireTick);
                organizeSquallLineWeather2Cells(level, eligibleCells, motion, wind, false);
                seedWeather2SquallLineStorms(level, start, end, motion, wind, gameTime);
                maybeSpawnGustnadoFromLine(level, events, start, end, motion, wind, gameTime);
                return;
            }
        }
        events.add(AddonWeatherEvent.squallLine(nextId(gameTime, level), start, end, motion, windRadius, wind, gameTime, expireTick));
        organizeSquallLineWeather2Cells(level, eligibleCells, motion, wind, false);
        seedWeather2SquallLineStorms(level, start, end, motion, wind, gameTime);
        maybeSpawnGustnadoFromLine(level, events, start, end, motion, wind, gameTime);
    }

    /**
     * Raises each cell to at least thunder stage without capping it, so a cell may still reach
     * hail. The manager syncs only cells whose stage was actually raised. If any changed, vanilla
     * rain and thunder are forced on for at least 7200 ticks at 0.82 strength.
     */
    private static void organizeSquallLineWeather2Cells(ServerLevel level, List<StormObject> cells, Vec3 motion, float lineWind, boolean capToThunderstorm) {
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null || cells == null || cells.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (StormObject cell : cells) {
            if (configureSquallThunderstormCell(cell, motion, lineWind, capToThunderstorm)) {
                changed = true;
                manager.syncStormUpdate(cell);
            }
        }
        if (changed) {
            manager.isVanillaRainActiveOnServer = true;
            manager.isVanillaThunderActiveOnServer = true;
            manager.vanillaRainTimeOnServer = Math.max(manager.vanillaRainTimeOnServer, 7200);
            manager.vanillaRainAmountOnServer = Math.max(manager.vanillaRainAmountOnServer, 0.82F);
        }
    }

    /**
     * Places new Weather2 thunderstorm cells along the line so its rain shows in the base mod.
     * Cells are spaced evenly along the segment and bowed toward the front. No cell is placed
     * within 150 blocks of an existing thunder-stage cell. Lines under 16 blocks long are skipped.
     */
    private static void seedWeather2SquallLineStorms(ServerLevel level, Vec3 start, Vec3 end, Vec3 motion, float lineWind, long gameTime) {
        if (start == null || end == null || motion == null) {
            return;
        }
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return;
        }

        Vec3 line = end.subtract(start);
        double length = Math.sqrt(line.horizontalDistanceSqr());
        if (length < 16.0) {
            return;
        }

        // With no usable motion, the perpendicular to the line serves as forward so the bow still
        // has a direction.
        Vec3 forward = motion.horizontalDistanceSqr() > 0.00001
            ? new Vec3(motion.x, 0.0, motion.z).normalize()
            : new Vec3(-line.z, 0.0, line.x).normalize();
        // Example: length 760 gives 2 + round(3.62) = 6 cells at t = 0, 0.2, … 1.0. Every length
        // yields 3 to 9.
        int desiredCells = Mth.clamp(2 + (int) Math.round(length / 210.0), 3, 9);
        int spawned = 0;
        for (int i = 0; i < desiredCells; i++) {
            double t = desiredCells == 1 ? 0.5 : i / (double) (desiredCells - 1);
            double bow = squallLineBowOffset(t, length);
            // Each cell sits at the bow offset minus 34 blocks. For length 760 the bow peaks at
            // 64.6 mid-line, so the middle cell is about 30.6 blocks ahead and the ends 34 blocks
            // behind the straight segment.
            Vec3 candidate = squallLineAloftPos(level, start.lerp(end, t).add(forward.scale(bow - 34.0)));
            if (hasNearbyWeather2Thunderstorm(manager, candidate, 150.0)) {
                continue;
            }

            StormObject storm = new StormObject(manager);
            storm.initPositions(candidate);
            storm.initFirstTime();
            // Helper cells are capped at thunderstorm stage, so they never grow into hail or
            // tornado cells of their own.
            configureSquallThunderstormCell(storm, motion, lineWind, true);
            storm.naturallySpawned = true;
            storm.spawnerUUID = SQUALL_LINE_HELPER_UUID;
            manager.addStormObject(storm);
            manager.syncStormNew(storm);
            spawned++;
            // On long lines, after four new cells, each further placement has a 35 percent chance
            // to stop the loop. Line density therefore varies.
            if (spawned >= 4 && desiredCells > 5 && level.random.nextFloat() < 0.35F) {
                break;
            }
        }
        if (spawned > 0) {
            manager.lastStormFormed = Math.max(manager.lastStormFormed, gameTime);
            manager.isVanillaRainActiveOnServer = true;
            manager.isVanillaThunderActiveOnServer = true;
            manager.vanillaRainTimeOnServer = Math.max(manager.vanillaRainTimeOnServer, 9600);
            manager.vanillaRainAmountOnServer = Math.max(manager.vanillaRainAmountOnServer, 0.90F);
        }
    }

    /**
     * Reshapes one Weather2 cell into a non-deadly, precipitating land thunderstorm tagged as a
     * squall-line helper. Dead cells, cells forming tornadoes, and native cyclones are left alone
     * and give false. The return is true when the stage was raised or when capping was asked for.
     * Callers use it to decide whether to sync.
     */
    private static boolean configureSquallThunderstormCell(StormObject storm, Vec3 motion, float lineWind, boolean capToThunderstorm) {
        if (storm == null || storm.isDead || storm.isTornadoFormingOrGreater() || DynamicStormController.isNativeCyclone(storm)) {
            return false;
        }

        int targetStage = StormObject.STATE_THUNDER;
        boolean changed = false;
        if (storm.levelCurIntensityStage < targetStage) {
            storm.levelCurIntensityStage = targetStage;
            changed = true;
        }
        // Intensity within the stage is raised to 0.72 for lines of 82 mph or more, else to 0.58.
        // An existing higher value is kept.
        storm.levelCurStagesIntensity = Math.max(storm.levelCurStagesIntensity, lineWind >= 82.0F ? 0.72F : 0.58F);
        if (capToThunderstorm) {
            storm.maxIntensityStage = targetStage;
            storm.levelStormIntensityMax = targetStage;
        } else {
            // Without capping, the maximum stage is at least thunder but never above hail, even if
            // the cell previously allowed more.
            storm.maxIntensityStage = Math.min(StormObject.STATE_HAIL, Math.max(storm.maxIntensityStage, targetStage));
            storm.levelStormIntensityMax = Math.min(StormObject.STATE_HAIL, Math.max(storm.levelStormIntensityMax, targetStage));
        }
        storm.stormType = StormObject.TYPE_LAND;
        storm.isGrowing = true;
        storm.hasStormPeaked = false;
        storm.canBeDeadly = false;
        storm.alwaysProgresses = false;
        storm.spawnerUUID = SQUALL_LINE_HELPER_UUID;
        storm.spinSpeed = 0.0;
        storm.tempAngleFormingTornado = 0.0F;
        storm.setCloudlessStorm(false);
        storm.setPrecipitating(true);
        storm.attrib_waterSpout = false;
        // Example at 78 mph: momentum clamp(0.867, 0.55, 1.35) = 0.867, size clamp(248, 180, 360)
        // = 248, and maxSize clamp(339, 260, 520) = 339. All three only ever grow.
        storm.levelWindMomentum = Math.max(storm.levelWindMomentum, Mth.clamp(lineWind / 90.0F, 0.55F, 1.35F));
        storm.levelWater = Math.max(storm.levelWater, Math.max(80, storm.levelWaterStartRaining * 2));
        storm.size = Math.max(storm.size, Mth.clamp(170 + (int) lineWind, 180, 360));
        storm.maxSize = Math.max(storm.maxSize, Mth.clamp(230 + (int) (lineWind * 1.4F), 260, 520));
        // Cell speed follows the line's heading, clamped to 0.045–0.15 blocks per tick. Any
        // tornado-angle override is cleared so the heading holds.
        if (motion != null && motion.horizontalDistanceSqr() > 0.00001) {
            Vec3 forward = new Vec3(motion.x, 0.0, motion.z).normalize();
            storm.motion = forward.scale(Mth.clamp(Math.sqrt(motion.horizontalDistanceSqr()), 0.045, 0.150));
            storm.angleMovementTornadoOverride = 0.0F;
            storm.angleIsOverridden = false;
        }
        return changed || capToThunderstorm;
    }

    /**
     * Turns a water cell into the hurricane's rain core. It becomes a precipitating, non-deadly
     * land-type cell tagged as a hurricane helper, with its stage held between thunder and hail.
     */
    private static void configureHurricaneRainCore(StormObject storm, Vec3 motion, float wind, float radius) {
        if (storm == null) {
            return;
        }
        storm.stormType = StormObject.TYPE_LAND;
        storm.attrib_waterSpout = false;
        storm.spawnerUUID = HURRICANE_HELPER_UUID;
        storm.setCloudlessStorm(false);
        storm.setPrecipitating(true);
        storm.canBeDeadly = false;
        storm.alwaysProgresses = false;
        storm.hasStormPeaked = false;
        storm.isGrowing = true;
        storm.spinSpeed = 0.0;
        storm.tempAngleFormingTornado = 0.0F;
        storm.angleMovementTornadoOverride = 0.0F;
        storm.angleIsOverridden = false;

        // Winds of 96 mph or more allow hail stage. Weaker storms stop at high wind. A cell
        // already above that ceiling is pulled down to it.
        int safeStage = wind >= 96.0F ? StormObject.STATE_HAIL : StormObject.STATE_HIGHWIND;
        storm.levelCurIntensityStage = Mth.clamp(Math.max(storm.levelCurIntensityStage, StormObject.STATE_THUNDER), StormObject.STATE_THUNDER, safeStage);
        storm.levelCurStagesIntensity = Math.max(storm.levelCurStagesIntensity, 0.62F);
        storm.levelStormIntensityMax = Mth.clamp(Math.max(storm.levelStormIntensityMax, safeStage), StormObject.STATE_THUNDER, StormObject.STATE_HAIL);
        storm.maxIntensityStage = Mth.clamp(Math.max(storm.maxIntensityStage, safeStage), StormObject.STATE_THUNDER, StormObject.STATE_HAIL);
        // Example for radius 720 at 105 mph: size round(201.6) = 202 is clamped up to 220, maxSize
        // round(331.2) = 331, and momentum 105 / 90 ≈ 1.167.
        storm.levelWater = Math.max(storm.levelWater, Math.max(160, storm.levelWaterStartRaining * 5));
        storm.levelWindMomentum = Math.max(storm.levelWindMomentum, Mth.clamp(wind / 90.0F, 0.75F, 1.85F));
        storm.size = Math.max(storm.size, Mth.clamp(Math.round(radius * 0.28F), 220, 560));
        storm.maxSize = Math.max(storm.maxSize, Mth.clamp(Math.round(radius * 0.46F), 300, 780));
        if (motion != null && motion.horizontalDistanceSqr() > 0.00001) {
            Vec3 forward = new Vec3(motion.x, 0.0, motion.z).normalize();
            storm.motion = forward.scale(Mth.clamp(Math.sqrt(motion.horizontalDistanceSqr()), 0.012, 0.055));
        }
    }

    /**
     * Raises the manager's vanilla rain and thunder for a hurricane to at least 12000 ticks.
     * Strength is 1.0 at 96 mph or more, else 0.88. Existing longer or stronger values are kept.
     */
    private static void maintainHurricaneWeather(ServerLevel level, AddonWeatherEvent event) {
        if (level == null || event == null || event.type() != StormSubtype.HURRICANE) {
            return;
        }
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return;
        }
        manager.isVanillaRainActiveOnServer = true;
        manager.isVanillaThunderActiveOnServer = true;
        manager.vanillaRainTimeOnServer = Math.max(manager.vanillaRainTimeOnServer, 12000);
        manager.vanillaRainAmountOnServer = Math.max(manager.vanillaRainAmountOnServer, event.maxWindMph() >= 96.0F ? 1.0F : 0.88F);
    }

    /**
     * True when any live Weather2 cell at thunder stage or above lies within range, measured in
     * full 3D distance.
     */
    private static boolean hasNearbyWeather2Thunderstorm(WeatherManagerServer manager, Vec3 center, double range) {
        double rangeSqr = range * range;
        for (WeatherObject object : manager.getStormObjects()) {
            if (object instanceof StormObject storm
                && storm.pos != null
                && !storm.isDead
                && storm.pos.distanceToSqr(center) <= rangeSqr
                && storm.levelCurIntensityStage >= StormObject.STATE_THUNDER) {
                return true;
            }
        }
        return false;
    }

    private static void seedNativeTropicalCyclone(ServerLevel level, Vec3 center, Vec3 motion, float maxWindMph, float radius, long gameTime) {
        if (!Config.CYCLONES_ENABLED.get() || level == null || center == null) {
            return;
        }
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null || hasNearbyWeather2Cyclone(manager, center, Math.max(220.0, radius * 0.68))) {
            return;
        }

        StormObject storm = new StormObject(manager);
        storm.initPositions(cycloneAloftPos(level, center));
        storm.initFirstTime();
        configureNativeTropicalCyclone(storm, motion, maxWindMph, radius);
        storm.naturallySpawned = true;
        manager.addStormObject(storm);
        manager.syncStormNew(storm);
        manager.lastStormFormed = Math.max(manager.lastStormFormed, gameTime);
        manager.isVanillaRainActiveOnServer = true;
        manager.isVanillaThunderActiveOnServer = true;
        manager.vanillaRainTimeOnServer = Math.max(manager.vanillaRainTimeOnServer, 12000);
        manager.vanillaRainAmountOnServer = Math.max(manager.vanillaRainAmountOnServer, 0.95F);
    }

    private static void configureNativeTropicalCyclone(StormObject storm, Vec3 motion, float maxWindMph, float radius) {
        if (storm == null) {
            return;
        }
        storm.stormType = StormObject.TYPE_WATER;
        storm.attrib_waterSpout = false;
        storm.setCloudlessStorm(false);
        storm.setPrecipitating(true);
        storm.canBeDeadly = true;
        storm.isGrowing = true;
        storm.hasStormPeaked = false;
        storm.alwaysProgresses = true;
        int stage = DynamicStormController.cycloneStageForWind(maxWindMph);
        storm.levelCurIntensityStage = Math.max(storm.levelCurIntensityStage, stage);
        storm.levelCurStagesIntensity = Math.max(storm.levelCurStagesIntensity, 0.74F);
        storm.levelStormIntensityMax = Math.max(Math.max(storm.levelStormIntensityMax, stage), storm.rollDiceOnMaxIntensity());
        storm.maxIntensityStage = Math.max(storm.maxIntensityStage, storm.levelStormIntensityMax);
        storm.levelWater = Math.max(storm.levelWater, Math.max(180, storm.levelWaterStartRaining * 5));
        storm.levelWindMomentum = Math.max(storm.levelWindMomentum, Mth.clamp(maxWindMph / 85.0F, 0.95F, 2.45F));
        storm.size = Math.max(storm.size, Mth.clamp(Math.round(radius * 0.36F), 260, 760));
        storm.maxSize = Math.max(storm.maxSize, Mth.clamp(Math.round(radius * 0.72F), 420, 1300));
        if (motion != null && motion.horizontalDistanceSqr() > 0.00001) {
            Vec3 forward = new Vec3(motion.x, 0.0, motion.z).normalize();
            storm.motion = forward.scale(Mth.clamp(Math.sqrt(motion.horizontalDistanceSqr()), 0.012, 0.065));
        } else if (storm.manager.getWorld() instanceof ServerLevel level) {
            storm.motion = randomMotion(level, 0.010, 0.035);
        } else {
            storm.motion = new Vec3(0.018, 0.0, 0.0);
        }
        storm.spinSpeed = Math.max(Math.abs(storm.spinSpeed), 0.045);
        DynamicStormController.stateFor(storm).setSubtype(DynamicStormController.isNativeHurricane(storm) ? StormSubtype.HURRICANE : StormSubtype.CYCLONE);
    }

    private static Vec3 cycloneAloftPos(ServerLevel level, Vec3 center) {
        Vec3 surface = surfacePos(level, center);
        return new Vec3(surface.x, Math.max(surface.y + 96.0, level.getSeaLevel() + 112.0), surface.z);
    }

    private static boolean hasNearbyWeather2Cyclone(WeatherManagerServer manager, Vec3 center, double range) {
        double rangeSqr = range * range;
        for (WeatherObject object : manager.getStormObjects()) {
            if (object instanceof StormObject storm
                && storm.pos != null
                && !storm.isDead
                && DynamicStormController.isNativeCyclone(storm)
                && storm.pos.distanceToSqr(center) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chance of a gustnado at a squall line's gust front. It uses the gustnado chance × 1.65 ×
     * windProbability, floored at 0.55. The spot is a random point on the segment pushed 18 to 66
     * blocks ahead. It is rejected over water or within 105 blocks of another gustnado.
     */
    private static void maybeSpawnGustnadoFromLine(ServerLevel level, List<AddonWeatherEvent> events, Vec3 start, Vec3 end, Vec3 motion, float lineWind, long gameTime) {
        if (!Config.GUSTNADOES_ENABLED.get() || events.size() >= Config.MAX_ADDON_VORTICES.get() || start == null || end == null || motion == null || motion.horizontalDistanceSqr() < 0.00001) {
            return;
        }

        DailySpcOutlook outlook = DailySpcOutlookService.current(level, BlockPos.containing(start.add(end).scale(0.5)));
        double chance = enabledChance(Config.GUSTNADO_SPAWN_CHANCE.get(), 0.045)
            * 1.65
            * Math.max(0.55, outlook.windProbability());
        if (level.random.nextDouble() > chance) {
            return;
        }
        Vec3 alongPoint = start.lerp(end, level.random.nextDouble());
        Vec3 forward = new Vec3(motion.x, 0.0, motion.z).normalize();
        Vec3 pos = surfacePos(level, alongPoint.add(forward.scale(18.0 + level.random.nextDouble() * 48.0)));
        if (DynamicStormController.isOverWaterOrOcean(level, pos.x, pos.z)
            || hasNearbyAddonEvent(events, StormSubtype.GUSTNADO, pos, 105.0)) {
            return;
        }
        float wind = gustnadoLineWindMph(level, outlook, lineWind);
        float radius = 2.0F + level.random.nextFloat() * 5.0F;
        // Line gustnadoes move straight along the line's heading at 0.06 to 0.13 blocks per tick
        // and use the shorter line-spawn lifetime.
        addEventAndEntity(level, events, new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.GUSTNADO, pos,
            forward.scale(0.06 + level.random.nextDouble() * 0.07), radius, wind, gameTime, gameTime + gustnadoLifetimeTicks(level, true)));
    }

    /**
     * One roll picks a band: intense 100–110 mph, strong 80–100, or common 50–80. The intense
     * share exists only for a precipitating high-wind cell with windProbability ≥ 0.45. Example:
     * windProbability 0.6 on such a cell gives intense 0.144 and strong 0.24, so a roll of 0.3
     * lands in the strong band.
     */
    private static float gustnadoWindMph(ServerLevel level, DailySpcOutlook outlook, StormObject storm) {
        double windProbability = outlook == null ? 0.0 : outlook.windProbability();
        boolean aggressiveDowndraft = storm != null
            && storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND
            && storm.isPrecipitating()
            && windProbability >= 0.45;
        double roll = level.random.nextDouble();
        double intenseChance = aggressiveDowndraft ? Mth.clamp(0.06 + windProbability * 0.14, 0.06, 0.20) : 0.0;
        if (roll < intenseChance) {
            return (float) (100.0 + level.random.nextDouble() * 10.0);
        }
        boolean strongOutflow = storm != null
            && (storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND || windProbability >= 0.50);
        double strongChance = strongOutflow ? 0.24 : 0.08;
        if (roll < intenseChance + strongChance) {
            return (float) (80.0 + level.random.nextDouble() * 20.0);
        }
        return (float) (50.0 + level.random.nextDouble() * 30.0);
    }

    private static float gustnadoLineWindMph(ServerLevel level, DailySpcOutlook outlook, float lineWind) {
        double windProbability = outlook == null ? 0.0 : outlook.windProbability();
        boolean aggressiveDowndraft = lineWind >= 88.0F && windProbability >= 0.45;
        double roll = level.random.nextDouble();
        double intenseChance = aggressiveDowndraft ? Mth.clamp(0.05 + (lineWind - 88.0) / 160.0 + windProbability * 0.10, 0.05, 0.22) : 0.0;
        if (roll < intenseChance) {
            return (float) (100.0 + level.random.nextDouble() * 10.0);
        }
        double strongChance = lineWind >= 74.0F ? 0.30 : 0.12;
        if (roll < intenseChance + strongChance) {
            return (float) (80.0 + level.random.nextDouble() * 20.0);
        }
        return (float) (50.0 + level.random.nextDouble() * 30.0);
    }

    /**
     * Line gustnadoes live 100 to 1059 ticks, cell gustnadoes 120 to 1379. 22 percent of rolls add
     * a tail of 900 to 2999 ticks.
     */
    private static long gustnadoLifetimeTicks(ServerLevel level, boolean lineSpawn) {
        int base = lineSpawn ? 100 : 120;
        int commonRange = lineSpawn ? 960 : 1260;
        int longTail = level.random.nextFloat() < 0.22F ? 900 + level.random.nextInt(2100) : 0;
        return base + level.random.nextInt(commonRange) + longTail;
    }

    /**
     * hour is 72000 ticks at 20 ticks per second. Most lines last 3 to 8 hours. Lines of 74 mph or
     * more may roll an exceptional 12 to 30 hours. The result never exceeds the larger of one hour
     * and the configured maximum age.
     */
    private static long squallLineLifetimeTicks(ServerLevel level, DailySpcOutlook outlook, float lineWindMph) {
        long hour = 20L * 60L * 60L;
        long common = 3L * hour + level.random.nextInt((int) (5L * hour) + 1);
        double windProbability = outlook == null ? 0.0 : outlook.windProbability();
        // Example: windProbability 0.5 and 80 mph give 0.04 + 0.11 + 0.0625 = 0.2125. The chance
        // is always between 0.04 and 0.30.
        double exceptionalChance = Mth.clamp(0.04 + windProbability * 0.22 + Math.max(0.0, lineWindMph - 70.0) / 160.0, 0.04, 0.30);
        long life = lineWindMph >= 74.0F && level.random.nextDouble() < exceptionalChance
            ? 12L * hour + level.random.nextInt((int) (18L * hour) + 1)
            : common;
        return Math.min(life, Math.max(hour, Config.SQUALL_LINE_MAX_AGE_TICKS.get()));
    }

    private static float commandFloat(double value, double fallback, double min, double max) {
        return (float) commandDouble(value, fallback, min, max);
    }

    /**
     * NaN and infinities mean the argument was not given, so the fallback is used. Any finite
     * value, however far out, is clamped into range.
     */
    private static double commandDouble(double value, double fallback, double min, double max) {
        double chosen = Double.isFinite(value) ? value : fallback;
        return Mth.clamp(chosen, min, max);
    }

    /**
     * Pushes and harms entities near an event, and for gustnadoes lifts loose blocks. It then
     * makes a few random terrain edits. tick() decides how often this runs for each type.
     */
    private static void applyImpacts(ServerLevel level, AddonWeatherEvent event) {
        if (event.type() == StormSubtype.WILDFIRE || event.type() == StormSubtype.FLAMMAGENITUS) {
            return;
        }
        // Search half-width: lines use their thickness + 96, gustnadoes max(7r, 36), fire whirls
        // max(5.5r, 28), and others 4r. Example: a radius 5 gustnado searches 36 blocks, a radius
        // 10 landspout 40.
        double range = event.isLine()
            ? event.radius() + 96.0
            : event.type() == StormSubtype.GUSTNADO
                ? Math.max(event.radius() * 7.0, 36.0)
                : event.type() == StormSubtype.FIRE_WHIRL
                    ? Math.max(event.radius() * 5.5, 28.0)
                    : event.radius() * 4.0;
        AABB box = impactBox(level, event, range);
        for (Entity entity : level.getEntities((Entity) null, box, Entity::isAlive)) {
            // Creative players are never pushed or hurt.
            if (entity instanceof Player player && player.isCreative()) {
                continue;
            }
            TornadoWindField.WindSample sample = sampleEventWind(event, entity.position());
            // Below these speeds the sampled wind is ignored. Gustnadoes act from 10 mph, fire
            // whirls from 12, squall lines from 18, and others from 24.
            double impulseThreshold = event.type() == StormSubtype.GUSTNADO ? 10.0
                : event.type() == StormSubtype.FIRE_WHIRL ? 12.0
                : event.type() == StormSubtype.SQUALL_LINE ? 18.0 : 24.0;
            if (sample.speedMph() >= impulseThreshold) {
                Vec3 impulse = TornadoWindField.mphToEntityDelta(sample.mphVector());
                // Gustnado push is tripled and more, with lift rising from 38 mph up to 0.20.
                // Example: 80 mph gives (80 − 38) × 0.0032 = 0.134 upward.
                if (event.type() == StormSubtype.GUSTNADO) {
                    double lift = Mth.clamp((sample.speedMph() - 38.0) * 0.0032, 0.0, 0.20);
                    impulse = impulse.scale(3.25).add(0.0, lift, 0.0);
                } else if (event.type() == StormSubtype.FIRE_WHIRL) {
                    double lift = Mth.clamp((sample.speedMph() - 32.0) * 0.0030, 0.0, 0.24);
                    impulse = impulse.scale(2.35).add(0.0, lift, 0.0);
                } else if (event.type() == StormSubtype.SQUALL_LINE) {
                    impulse = impulse.scale(1.55);
                }
                entity.setDeltaMovement(entity.getDeltaMovement().add(impulse));
                // Flags the motion change so the server sends the new velocity to clients.
                entity.hurtMarked = true;
                // Damage lands only on ticks where the entity's own tick count is a multiple of
                // 20. Example: a gustnado wind of 80 mph deals (80 − 46) / 34 = 1.0, always
                // between 0.5 and 2.0.
                if (event.type() == StormSubtype.GUSTNADO && sample.speedMph() >= 58.0 && entity.tickCount % 20 == 0) {
                    float damage = (float) Mth.clamp((sample.speedMph() - 46.0) / 34.0, 0.5, 2.0);
                    entity.hurt(level.damageSources().generic(), damage);
                } else if (event.type() == StormSubtype.FIRE_WHIRL && sample.speedMph() >= 48.0 && entity.tickCount % 20 == 0) {
                    entity.setRemainingFireTicks(60);
                    float damage = (float) Mth.clamp((sample.speedMph() - 38.0) / 42.0, 0.5, 2.4);
                    entity.hurt(level.damageSources().onFire(), damage);
                }
            }
        }

        if (event.type() == StormSubtype.GUSTNADO) {
            tryPickupGustnadoDebris(level, event);
        }

        // Dust devils, snow devils and floaters never edit blocks. They still push entities above.
        if (event.type() == StormSubtype.DUST_DEVIL || event.type() == StormSubtype.SNOW_DEVIL || event.type() == StormSubtype.FLOATER_TORNADO) {
            return;
        }
        // Terrain edits need at least 48 mph for gustnadoes and 62 for others. They then pass a
        // random gate: 1 in 2 for gustnadoes of 72 mph or more, else 1 in 3.
        if (event.maxWindMph() < (event.type() == StormSubtype.GUSTNADO ? 48.0F : 62.0F)) {
            return;
        }
        if (event.type() == StormSubtype.GUSTNADO) {
            int chanceDivisor = event.maxWindMph() >= 72.0F ? 2 : 3;
            if (level.random.nextInt(chanceDivisor) != 0) {
                return;
            }
        } else if (level.random.nextInt(3) != 0) {
            return;
        }

        // Each pass tries 3 edits for squall lines, 4 for gustnadoes and fire whirls, and 2 for
        // others. Unloaded or unsuitable columns are skipped without retrying.
        int edits = event.type() == StormSubtype.SQUALL_LINE ? 3
            : event.type() == StormSubtype.GUSTNADO || event.type() == StormSubtype.FIRE_WHIRL ? 4 : 2;
        for (int i = 0; i < edits; i++) {
            double blockRadius = event.type() == StormSubtype.GUSTNADO || event.type() == StormSubtype.FIRE_WHIRL
                ? Math.max(event.radius() * 2.8, 11.0)
                : event.radius() * 1.7;
            Vec3 target = event.isLine() ? randomPointNearLine(level, event) : event.position().add(randomOffset(level, 0.0, blockRadius));
            BlockPos targetPos = BlockPos.containing(target);
            if (!level.isLoaded(targetPos)) {
                continue;
            }
            BlockPos surface = BlockGrabSafety.safeSurface(level, targetPos, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            if (surface == null) {
                continue;
            }
            // A gustnado first clears fragile plants standing on the surface. That counts as the
            // column's edit, so the ground below is left alone.
            if (event.type() == StormSubtype.GUSTNADO) {
                BlockGrabSafety.BlockSample plant = BlockGrabSafety.sample(level, surface, null);
                if (BlockGrabSafety.canEdit(plant) && isGustnadoFragileBlock(plant.state())) {
                    BlockGrabSafety.safeSetBlock(level, surface, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    continue;
                }
            }
            // The ground block is the one below the surface position returned for the column.
            BlockPos pos = surface.below();
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockGrabSafety.BlockSample block = BlockGrabSafety.sample(level, pos, null);
            if (!BlockGrabSafety.canEdit(block)) {
                continue;
            }
            BlockState state = block.state();
            if (event.type() == StormSubtype.FIRE_WHIRL && isFireFuel(state)) {
                tryIgniteSurface(level, surface);
                continue;
            }
            // Crops, flowers and tree-replaceable plants become air. Gustnadoes of 86 mph or more
            // also clear fences, gates, trapdoors and signs. Spouts and gustnadoes of 75 mph or
            // more wear grass and farmland to dirt path.
            if (state.is(BlockTags.CROPS) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || event.type() == StormSubtype.GUSTNADO && isGustnadoFragileBlock(state)) {
                BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } else if (event.type() == StormSubtype.GUSTNADO && event.maxWindMph() >= 86.0F && isGustnadoLooseBlock(state)) {
                BlockGrabSafety.safeSetBlock(level, pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } else if ((event.type() == StormSubtype.LANDSPOUT || event.type() == StormSubtype.WATERSPOUT || event.type() == StormSubtype.GUSTNADO) && event.maxWindMph() >= 75.0F
                && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.FARMLAND))) {
                BlockGrabSafety.safeSetBlock(level, pos, Blocks.DIRT_PATH.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Gustnadoes of 50 mph or more pick up to 4, 7 or 10 blocks (at 50, 80 or 100 mph) and launch
     * them as falling blocks. They try 18 random columns per allowed block. It needs damage
     * enabled and vanilla block lifting chosen in CompatHooks.
     */
    private static void tryPickupGustnadoDebris(ServerLevel level, AddonWeatherEvent event) {
        if (!Config.DAMAGE_ENABLED.get() || !CompatHooks.useVanillaBlockLifting() || event.maxWindMph() < 50.0F) {
            return;
        }
        int cap = event.maxWindMph() >= 100.0F ? 10 : event.maxWindMph() >= 80.0F ? 7 : 4;
        int lifted = 0;
        int attempts = cap * 18;
        double searchRadius = Math.max(event.radius() * 7.0, 36.0);
        for (int i = 0; i < attempts && lifted < cap; i++) {
            Vec3 target = event.position().add(randomOffset(level, 0.0, searchRadius));
            BlockPos column = BlockPos.containing(target);
            if (!level.isLoaded(column)) {
                continue;
            }
            BlockPos surface = BlockGrabSafety.safeSurface(level, column, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            if (surface == null) {
                continue;
            }
            BlockPos pos = gustnadoPickupCandidate(level, surface);
            if (pos == null || !level.isLoaded(pos)) {
                continue;
            }
            BlockGrabSafety.BlockSample block = BlockGrabSafety.sample(level, pos, null);
            TornadoWindField.WindSample sample = sampleEventWind(event, Vec3.atCenterOf(pos));
            // Local wind is the larger of the sampled strongest wind and a linear falloff from the
            // centre. Example: an 80 mph gustnado of radius 5 has falloff radius 23, so a block
            // 11.5 blocks away gets at least 40 mph.
            double localMph = Math.max(sample.strongestLocalMph(), event.maxWindMph() * gustnadoDistanceFalloff(event, pos));
            if (!canPickupGustnadoBlock(block, localMph)) {
                continue;
            }
            if (spawnGustnadoFallingBlock(level, event, pos, block.state(), localMph)) {
                lifted++;
            }
        }
    }

    /**
     * Checks the surface block, then one below, one and two above, and two below. It returns the
     * first loaded solid non-fluid block in that order, or null.
     */
    private static BlockPos gustnadoPickupCandidate(ServerLevel level, BlockPos surface) {
        BlockPos[] candidates = {
            surface,
            surface.below(),
            surface.above(),
            surface.above(2),
            surface.below(2)
        };
        for (BlockPos candidate : candidates) {
            BlockGrabSafety.BlockSample sample = BlockGrabSafety.sample(level, candidate, null);
            if (sample.valid() && !sample.air() && !sample.fluid()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * 1 at the centre, falling linearly to 0 at max(4.6r, 18) blocks. Example: radius 5 gives 23
     * blocks, so 11.5 blocks out is 0.5.
     */
    private static double gustnadoDistanceFalloff(AddonWeatherEvent event, BlockPos pos) {
        double distance = Vec3.atCenterOf(pos).distanceTo(event.position());
        double radius = Math.max(event.radius() * 4.6, 18.0);
        return Mth.clamp(1.0 - distance / radius, 0.0, 1.0);
    }

    /**
     * Blocks with block entities are never lifted. Soil is excluded when configured. Categories
     * are tested in order, and the first match sets the threshold: fragile 34 mph, light 40, loose
     * 52, wood 76. Anything else needs the generic wind check and a destroy speed of 1.5 or less.
     */
    private static boolean canPickupGustnadoBlock(BlockGrabSafety.BlockSample sample, double windMph) {
        if (!BlockGrabSafety.canEdit(sample) || sample.hasBlockEntity()) {
            return false;
        }
        BlockState state = sample.state();
        if (Config.DAMAGE_NEVER_PICKUP_SOIL.get() && BlockGrabSafety.isNeverPickupTerrain(sample)) {
            return false;
        }
        if (isGustnadoFragileBlock(state)) {
            return windMph >= 34.0;
        }
        if (isGustnadoLightDebris(state)) {
            return windMph >= 40.0;
        }
        if (isGustnadoLooseBlock(state)) {
            return windMph >= 52.0;
        }
        if (isGustnadoWoodDebris(state)) {
            return windMph >= 76.0;
        }
        return BlockGrabSafety.canPickupByWind(sample, windMph) && sample.destroySpeed() <= 1.5F;
    }

    /**
     * Converts the block into a falling block and throws it into the vortex. The throw adds a
     * tangential swirl, a slight inward pull, a push along the vortex heading, and upward lift,
     * all scaled by local wind. The block then joins the carrier list so maintainGustnadoDebris
     * keeps steering it.
     */
    private static boolean spawnGustnadoFallingBlock(ServerLevel level, AddonWeatherEvent event, BlockPos pos, BlockState state, double localMph) {
        try {
            FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, state);
            // fall() took the block out of the world, so this tick's cached sample is stale.
            BlockGrabSafety.invalidate(level, pos);
            if (falling == null) {
                return false;
            }
            Vec3 center = Vec3.atCenterOf(pos);
            Vec3 fromCenter = center.subtract(event.position());
            // Horizontal distance is floored at 0.45 so a block right under the centre still gets
            // a finite radial direction.
            double distance = Math.max(0.45, Math.sqrt(fromCenter.x * fromCenter.x + fromCenter.z * fromCenter.z));
            Vec3 radial = new Vec3(fromCenter.x / distance, 0.0, fromCenter.z / distance);
            Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
            Vec3 outflow = event.motion() != null && event.motion().horizontalDistanceSqr() > 0.00001
                ? new Vec3(event.motion().x, 0.0, event.motion().z).normalize()
                : Vec3.ZERO;
            // Example at 60 mph, strength 0.6: swirl 0.264, inward 0.021, along heading 0.158, and
            // lift 0.364 blocks per tick.
            double strength = Mth.clamp(localMph / 100.0, 0.45, 1.18);
            Vec3 launch = tangent.scale(0.12 + strength * 0.24)
                .add(radial.scale(-0.035 * strength))
                .add(outflow.scale(0.08 + strength * 0.13))
                .add(0.0, 0.16 + strength * 0.34, 0.0);
            falling.setDeltaMovement(launch);
            falling.hurtMarked = true;
            registerGustnadoCarrier(level, event, falling, center.subtract(event.position()), strength);
            return true;
        } catch (RuntimeException ignored) {
            BlockGrabSafety.invalidate(level, pos);
            return false;
        }
    }

    /**
     * Per dimension, maps an event id to the UUID of its visual vortex entity. It is filled by
     * addEventAndEntity, pruned by syncVortexEntity when the entity is gone, and emptied by
     * releaseVortexEntity.
     */
    private static final Map<ResourceKey<Level>, Map<Long, UUID>> VORTEX_ENTITIES = new HashMap<>();

    /**
     * Per dimension, maps a gustnado event id to the falling blocks being kept in orbit around it.
     * Empty inner lists and maps are removed so the map does not grow with dead ids.
     */
    private static final Map<ResourceKey<Level>, Map<Long, List<GustnadoCarrier>>> GUSTNADO_CARRIERS = new HashMap<>();

    /**
     * Records a lifted block as an orbiting carrier, at most 12 per event. The orbit starts at the
     * block's own bearing from the centre. The radius is clamped to 1–max(6, 6r), and the height
     * is the starting offset plus a strength-based lift, kept within 1–9.
     */
    private static void registerGustnadoCarrier(ServerLevel level, AddonWeatherEvent event, FallingBlockEntity falling, Vec3 initialOffset, double strength) {
        if (level == null || event == null || falling == null) {
            return;
        }
        ResourceKey<Level> dimension = level.dimension();
        Map<Long, List<GustnadoCarrier>> byEvent = GUSTNADO_CARRIERS.computeIfAbsent(dimension, key -> new HashMap<>());
        List<GustnadoCarrier> carriers = byEvent.computeIfAbsent(event.id(), key -> new ArrayList<>());
        if (carriers.size() >= 12) {
            return;
        }
        Vec3 horizontal = new Vec3(initialOffset.x, 0.0, initialOffset.z);
        double radius = Mth.clamp(horizontal.length(), 1.0, Math.max(6.0, event.radius() * 6.0));
        double phase = Math.atan2(horizontal.z, horizontal.x);
        double height = Mth.clamp(initialOffset.y + 1.2 + strength * 1.6, 1.0, 9.0);
        carriers.add(new GustnadoCarrier(falling.getUUID(), radius, height, phase, 0));
    }

    /**
     * Steers each carried block toward a point circling the moving vortex. Its velocity is blended
     * toward the orbit plus a correction for the remaining error, capped by a speed limit.
     * Carriers whose entity is gone or no longer a live falling block are dropped.
     */
    private static void maintainGustnadoDebris(ServerLevel level, AddonWeatherEvent event) {
        Map<Long, List<GustnadoCarrier>> byEvent = GUSTNADO_CARRIERS.get(level.dimension());
        if (byEvent == null) {
            return;
        }
        List<GustnadoCarrier> carriers = byEvent.get(event.id());
        if (carriers == null || carriers.isEmpty()) {
            return;
        }

        Iterator<GustnadoCarrier> iterator = carriers.iterator();
        // Angular step per tick rises with wind. At 80 mph it is 0.075 + 0.12 = 0.195 radians, and
        // it is always between 0.08 and 0.24.
        double orbitRate = Mth.clamp(0.075 + event.maxWindMph() * 0.0015, 0.08, 0.24);
        Vec3 vortexMotion = event.motion() == null ? Vec3.ZERO : new Vec3(event.motion().x, 0.0, event.motion().z);
        while (iterator.hasNext()) {
            GustnadoCarrier carrier = iterator.next();
            Entity entity = level.getEntity(carrier.entityId);
            if (!(entity instanceof FallingBlockEntity falling) || !falling.isAlive()) {
                iterator.remove();
                continue;
            }
            carrier.age++;
            carrier.phase += orbitRate;
            Vec3 radial = new Vec3(Math.cos(carrier.phase), 0.0, Math.sin(carrier.phase));
            Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
            Vec3 desired = event.position()
                .add(radial.scale(carrier.radius))
                .add(0.0, carrier.height, 0.0);
            Vec3 error = desired.subtract(falling.position());
            Vec3 orbitVelocity = tangent.scale(carrier.radius * orbitRate);
            // Target velocity follows the vortex, adds the orbital speed, and closes 16 percent of
            // the position error. At 80 mph it is capped at 0.68 blocks per tick.
            Vec3 targetVelocity = vortexMotion.add(orbitVelocity).add(error.scale(0.16));
            double maxSpeed = Mth.clamp(0.36 + event.maxWindMph() * 0.0040, 0.42, 0.92);
            if (targetVelocity.length() > maxSpeed) {
                targetVelocity = targetVelocity.normalize().scale(maxSpeed);
            }
            Vec3 current = falling.getDeltaMovement();
            // Moving 72 percent of the way from the current velocity per tick lets gravity and
            // collisions still show, instead of pinning the block to the orbit.
            Vec3 corrected = current.lerp(targetVelocity, 0.72);
            falling.setDeltaMovement(corrected);
            falling.hurtMarked = true;
        }
        if (carriers.isEmpty()) {
            byEvent.remove(event.id());
        }
        if (byEvent.isEmpty()) {
            GUSTNADO_CARRIERS.remove(level.dimension());
        }
    }

    /**
     * Stops steering this event's blocks and drops its map entries. It does not touch the falling
     * block entities themselves.
     */
    private static void releaseGustnadoDebris(ServerLevel level, AddonWeatherEvent event) {
        Map<Long, List<GustnadoCarrier>> byEvent = GUSTNADO_CARRIERS.get(level.dimension());
        if (byEvent == null) {
            return;
        }
        byEvent.remove(event.id());
        if (byEvent.isEmpty()) {
            GUSTNADO_CARRIERS.remove(level.dimension());
        }
    }

    /**
     * Orbit state of one lifted block. Radius and height are fixed at registration, and phase
     * advances by the orbit rate each tick.
     */
    private static final class GustnadoCarrier {
        private final UUID entityId;
        private final double radius;
        private final double height;
        private double phase;
        private int age;

        private GustnadoCarrier(UUID entityId, double radius, double height, double phase, int age) {
            this.entityId = entityId;
            this.radius = radius;
            this.height = height;
            this.phase = phase;
            this.age = age;
        }
    }

    private static boolean isGustnadoFragileBlock(BlockState state) {
        return state.is(BlockTags.CROPS)
            || state.is(BlockTags.FLOWERS)
            || state.is(BlockTags.LEAVES)
            || state.is(BlockTags.CAVE_VINES)
            || state.is(BlockTags.REPLACEABLE_BY_TREES)
            || state.is(Blocks.SHORT_GRASS)
            || state.is(Blocks.TALL_GRASS)
            || state.is(Blocks.DEAD_BUSH);
    }

    /**
     * Matches by substring of the registry path, so any block whose id contains one of these words
     * qualifies, from any namespace.
     */
    private static boolean isGustnadoLightDebris(BlockState state) {
        return idPathContains(state, "glass")
            || idPathContains(state, "pane")
            || idPathContains(state, "wool")
            || idPathContains(state, "carpet")
            || idPathContains(state, "banner");
    }

    private static boolean isGustnadoLooseBlock(BlockState state) {
        return state.is(BlockTags.WOODEN_FENCES)
            || state.is(BlockTags.FENCE_GATES)
            || idPathContains(state, "trapdoor")
            || idPathContains(state, "sign");
    }

    private static boolean isGustnadoWoodDebris(BlockState state) {
        return state.is(BlockTags.PLANKS)
            || state.is(BlockTags.WOODEN_SLABS)
            || state.is(BlockTags.WOODEN_STAIRS)
            || idPathContains(state, "plank");
    }

    /**
     * Looks up the block's registry id and tests its path only, not its namespace.
     */
    private static boolean idPathContains(BlockState state, String text) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getPath().contains(text);
    }

    /**
     * Point vortices use a speed profile that grows linearly to max at the core radius rmw, then
     * decays as (rmw / r)^0.86. Example: 80 mph, rmw 5, r 10 gives 80 × 0.5^0.86 ≈ 44 mph. The
     * result is calm beyond a type-specific outer radius. Height is ignored, because the centre is
     * moved to the sample's own y.
     */
    private static TornadoWindField.WindSample sampleEventWind(AddonWeatherEvent event, Vec3 position) {
        if (event.isLine()) {
            return sampleLineWind(event, position);
        }
        if (event.type() == StormSubtype.HURRICANE || event.type() == StormSubtype.CYCLONE) {
            return sampleHurricaneWind(event, position);
        }
        if (event.type() == StormSubtype.WILDFIRE || event.type() == StormSubtype.FLAMMAGENITUS) {
            return TornadoWindField.WindSample.CALM;
        }
        Vec3 center = new Vec3(event.position().x, position.y, event.position().z);
        Vec3 fromCenter = position.subtract(center);
        // Distance is floored at 0.4 so the sample at the exact centre can be normalised.
        double radius = Math.max(0.4, Math.sqrt(fromCenter.x * fromCenter.x + fromCenter.z * fromCenter.z));
        double rmw = Math.max(1.2, event.radius());
        double max = event.maxWindMph();
        double tangential = radius <= rmw
            ? max * (radius / rmw)
            : max * Math.pow(rmw / radius, 0.86);

        double outerRadius = event.type() == StormSubtype.GUSTNADO ? rmw * 7.4
            : event.type() == StormSubtype.FIRE_WHIRL ? rmw * 5.5
            : event.type() == StormSubtype.FLOATER_TORNADO ? rmw * 5.0
            : event.type() == StormSubtype.SNOW_DEVIL ? rmw * 3.3 : rmw * 4.0;
        if (radius > outerRadius) {
            return TornadoWindField.WindSample.CALM;
        }

        // The vector combines tangential swirl, inward flow as a fraction of it, lift, and, for
        // gustnadoes only, 60 percent of swirl pushed along the heading.
        Vec3 radial = fromCenter.scale(1.0 / radius);
        Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
        double inflow = 0.18;
        if (event.type() == StormSubtype.DUST_DEVIL) {
            inflow = 0.10;
        } else if (event.type() == StormSubtype.SNOW_DEVIL) {
            inflow = 0.08;
        } else if (event.type() == StormSubtype.WATERSPOUT) {
            inflow = 0.24;
        } else if (event.type() == StormSubtype.GUSTNADO) {
            inflow = 0.18;
        } else if (event.type() == StormSubtype.FIRE_WHIRL) {
            inflow = 0.22;
        } else if (event.type() == StormSubtype.FLOATER_TORNADO) {
            inflow = 0.14;
        }
        double lift = event.type() == StormSubtype.DUST_DEVIL || event.type() == StormSubtype.SNOW_DEVIL
            ? tangential * 0.18
            : event.type() == StormSubtype.GUSTNADO ? tangential * 0.24
                : event.type() == StormSubtype.FIRE_WHIRL ? tangential * 0.30
                    : event.type() == StormSubtype.FLOATER_TORNADO ? tangential * 0.12 : tangential * 0.25;
        Vec3 outflow = event.type() == StormSubtype.GUSTNADO && event.motion().horizontalDistanceSqr() > 0.00001
            ? new Vec3(event.motion().x, 0.0, event.motion().z).normalize().scale(tangential * 0.60)
            : Vec3.ZERO;
        Vec3 vector = tangent.scale(tangential)
            .add(radial.scale(-tangential * inflow))
            .add(outflow)
            .add(0.0, lift, 0.0);
        return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), radius, rmw * 2.0, rmw);
    }

    /**
     * Hurricane profile: an eye of max(32, 0.16r) where winds drop toward 12 percent, a wind
     * maximum at max(64, 0.42r), decay as (rmw / r)^0.48, and calm beyond max(2.2r, 3·rmw).
     * Example r = 720: eye 115.2, rmw 302.4, outer 1584.
     */
    private static TornadoWindField.WindSample sampleHurricaneWind(AddonWeatherEvent event, Vec3 position) {
        Vec3 center = new Vec3(event.position().x, position.y, event.position().z);
        Vec3 fromCenter = position.subtract(center);
        double radius = Math.max(1.0, Math.sqrt(fromCenter.x * fromCenter.x + fromCenter.z * fromCenter.z));
        double eye = Math.max(32.0, event.radius() * 0.16);
        double rmw = Math.max(64.0, event.radius() * 0.42);
        double outer = Math.max(event.radius() * 2.2, rmw * 3.0);
        if (radius > outer) {
            return TornadoWindField.WindSample.CALM;
        }

        double max = event.type() == StormSubtype.LANDSPOUT ? Math.min(135.0F, event.maxWindMph()) : event.maxWindMph();
        double inner = radius < eye ? Math.max(0.12, radius / eye) : 1.0;
        double tangential = radius <= rmw
            ? max * inner * Math.max(0.2, radius / rmw)
            : max * Math.pow(rmw / radius, 0.48);
        // Rain bands scale the swirl between 0.68 and 1.0 along a sine over distance. The phase
        // comes from the spawn tick, so each hurricane's bands differ.
        double rainBand = 0.84 + Math.sin(radius / 48.0 + event.spawnTick() * 0.013) * 0.16;
        Vec3 radial = fromCenter.scale(1.0 / radius);
        Vec3 tangent = new Vec3(-radial.z, 0.0, radial.x);
        Vec3 vector = tangent.scale(tangential * rainBand)
            .add(radial.scale(-tangential * 0.08));
        return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), radius, event.radius() * 2.0, rmw);
    }

    /**
     * Squall-line wind. The point is projected onto the bowed line, then measured ahead of the
     * front, behind it, and sideways. Wind is strongest right at the front and fades linearly to
     * the leading edge, the rear edge and the side. It is calm outside that box.
     */
    private static TornadoWindField.WindSample sampleLineWind(AddonWeatherEvent event, Vec3 position) {
        Vec3 start = event.lineStart();
        Vec3 end = event.lineEnd();
        if (start == null || end == null) {
            return TornadoWindField.WindSample.CALM;
        }

        Vec3 line = end.subtract(start);
        Vec3 along = line.horizontalDistanceSqr() < 0.00001 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(line.x, 0.0, line.z).normalize();
        Vec3 forward = event.motion().horizontalDistanceSqr() > 0.00001
            ? new Vec3(event.motion().x, 0.0, event.motion().z).normalize()
            : new Vec3(-along.z, 0.0, along.x);
        double t = lineSampleT(position, start, end);
        Vec3 closest = start.lerp(end, t).add(forward.scale(squallLineBowOffset(t, Math.sqrt(line.horizontalDistanceSqr()))));
        Vec3 offset = new Vec3(position.x - closest.x, 0.0, position.z - closest.z);
        double signedFrontDistance = offset.dot(forward);
        double sideDistance = Math.abs(offset.dot(new Vec3(-forward.z, 0.0, forward.x)));
        // Example thickness 160: the zone reaches 99.2 blocks ahead, 328 behind and 115.2 to
        // either side. The floors of 48, 140 and 80 keep thin lines from having a vanishing wind
        // zone.
        double leadingDepth = Math.max(48.0, event.radius() * 0.62);
        double rearDepth = Math.max(140.0, event.radius() * 2.05);
        double sideWidth = Math.max(80.0, event.radius() * 0.72);
        if (signedFrontDistance > leadingDepth || signedFrontDistance < -rearDepth || sideDistance > sideWidth) {
            return TornadoWindField.WindSample.CALM;
        }

        double frontFalloff = signedFrontDistance >= 0.0
            ? Mth.clamp(1.0 - (signedFrontDistance / leadingDepth), 0.0, 1.0)
            : Mth.clamp(1.0 + (signedFrontDistance / rearDepth), 0.0, 1.0);
        double sideFalloff = Mth.clamp(1.0 - (sideDistance / sideWidth), 0.0, 1.0);
        double gustCore = frontFalloff * sideFalloff;
        // Behind the front the push keeps between 42 and 100 percent of its strength. Example: 164
        // blocks behind a 160-thick line, with no side offset, gives falloff 0.5, factor 0.71, and
        // speed 0.675 × 0.71 ≈ 0.48 of max.
        double rearRainPush = signedFrontDistance < 0.0 ? 0.42 + 0.58 * frontFalloff : 1.0;
        double alongDistance = position.subtract(start).dot(along);
        // A small sine wave along the line adds up to 7.5 percent of speed as wind along the line,
        // so the front is not uniform.
        double wave = Math.sin(alongDistance * 0.035 + event.spawnTick() * 0.019) * 0.075;
        double speed = event.maxWindMph() * (0.35 + 0.65 * gustCore) * sideFalloff * rearRainPush;
        Vec3 vector = forward.scale(speed)
            .add(along.scale(speed * wave))
            .add(0.0, event.maxWindMph() * 0.035 * gustCore, 0.0);
        double distance = Math.abs(signedFrontDistance);
        return new TornadoWindField.WindSample(vector, vector.length(), vector.length(), distance, event.radius(), leadingDepth);
    }

    /**
     * True when the event no longer suits the ground under it. Waterspouts, hurricanes and
     * cyclones must stay over water, and landspouts and gustnadoes over land. Dust devils end with
     * any rain, snow devils with rain or loss of snow ground, and wildfire and fire whirls with
     * rain at their spot. Other types never fail.
     */
    private static boolean invalidSurface(ServerLevel level, AddonWeatherEvent event) {
        if (event.type() == StormSubtype.WATERSPOUT) {
            return !DynamicStormController.isOverWaterOrOcean(level, event.position().x, event.position().z);
        }
        if (event.type() == StormSubtype.LANDSPOUT) {
            return DynamicStormController.isOverWaterOrOcean(level, event.position().x, event.position().z);
        }
        if (event.type() == StormSubtype.DUST_DEVIL) {
            return level.isRaining() || level.isThundering();
        }
        if (event.type() == StormSubtype.SNOW_DEVIL) {
            return level.isRaining() || level.isThundering() || !snowDevilSurface(level, BlockPos.containing(event.position()));
        }
        if (event.type() == StormSubtype.GUSTNADO) {
            return DynamicStormController.isOverWaterOrOcean(level, event.position().x, event.position().z);
        }
        if (event.type() == StormSubtype.WILDFIRE || event.type() == StormSubtype.FIRE_WHIRL) {
            return level.isRainingAt(BlockPos.containing(event.position()));
        }
        if (event.type() == StormSubtype.HURRICANE || event.type() == StormSubtype.CYCLONE) {
            return !DynamicStormController.isOverWaterOrOcean(level, event.position().x, event.position().z);
        }
        return false;
    }

    /**
     * Queues a successor when a spout crosses a shoreline, if that type is enabled. A waterspout
     * becomes a weaker landspout (72 percent wind clamped 35–70, 70 percent radius, 100–279
     * ticks). A landspout becomes a waterspout (84 percent wind clamped 35–78, 82 percent radius).
     * Each keeps most of the old motion.
     */
    private static void trySurfaceTransition(ServerLevel level, AddonWeatherEvent event, List<AddonWeatherEvent> pending, long gameTime) {
        if (event.type() == StormSubtype.WATERSPOUT && Config.LANDSPOUTS_ENABLED.get()
            && !DynamicStormController.isOverWaterOrOcean(level, event.position().x, event.position().z)) {
            float wind = Mth.clamp(event.maxWindMph() * 0.72F, 35.0F, 70.0F);
            float radius = Math.max(2.0F, event.radius() * 0.70F);
            pending.add(new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.LANDSPOUT, surfacePos(level, event.position()),
                event.motion().scale(0.75), radius, wind, gameTime, gameTime + 100L + level.random.nextInt(180)));
        } else if (event.type() == StormSubtype.LANDSPOUT && Config.WATERSPOUTS_ENABLED.get()
            && DynamicStormController.isOverWaterOrOcean(level, event.position().x, event.position().z)) {
            float wind = Mth.clamp(event.maxWindMph() * 0.84F, 35.0F, 78.0F);
            float radius = Math.max(2.0F, event.radius() * 0.82F);
            pending.add(new AddonWeatherEvent(nextId(gameTime, level), StormSubtype.WATERSPOUT, surfacePos(level, event.position()),
                event.motion().scale(0.70), radius, wind, gameTime, gameTime + waterspoutLifetimeTicks(level)));
        }
    }

    /**
     * Can only clear Weather2's waterspout flag, never set it. A storm keeps the flag only while
     * it is over water, water-type and still a fair-weather candidate. The manager is synced only
     * when the flag actually flips.
     */
    private static void applyNativeWaterspoutTag(ServerLevel level, WeatherManagerServer manager, StormObject storm) {
        if (!Config.WATERSPOUTS_ENABLED.get() || storm == null || storm.pos == null) {
            return;
        }
        boolean overWater = DynamicStormController.isOverWaterOrOcean(level, storm.pos.x, storm.pos.z);
        boolean fairWeatherWaterCell = overWater
            && storm.stormType == StormObject.TYPE_WATER
            && isFairWeatherWaterspoutCandidate(storm);
        boolean shouldBeWaterspout = storm.attrib_waterSpout && fairWeatherWaterCell;
        if (storm.attrib_waterSpout != shouldBeWaterspout) {
            storm.attrib_waterSpout = shouldBeWaterspout;
            manager.syncStormUpdate(storm);
        }
    }

    private static void applyNativeTropicalCycloneTag(WeatherManagerServer manager, StormObject storm, double targetWindMph) {
        if (manager == null || storm == null || manager.getWorld() == null) {
            return;
        }
        if (manager.getWorld() instanceof ServerLevel level) {
            DynamicStormController.promoteNativeCyclone(level, storm, true, targetWindMph);
        }
    }

    /**
     * Growing land cells from thunder to hail stage that have not peaked and are not forming
     * tornadoes, excluding hurricane cores and native cyclones.
     */
    private static boolean isLandspoutCandidate(StormObject storm) {
        return Config.LANDSPOUTS_ENABLED.get()
            && storm != null
            && storm.pos != null
            && storm.stormType == StormObject.TYPE_LAND
            && storm.isGrowing
            && !storm.hasStormPeaked
            && !storm.isTornadoFormingOrGreater()
            && !isHurricaneHelperStorm(storm)
            && !DynamicStormController.isNativeCyclone(storm)
            && storm.levelCurIntensityStage >= StormObject.STATE_THUNDER
            && storm.levelCurIntensityStage <= StormObject.STATE_HAIL;
    }

    /**
     * Weak water-type conditions: no higher than thunder stage, growing or at normal stage, and
     * cloud wind of 1.35 or less. Hurricane cores, native cyclones and tornado-forming cells never
     * qualify.
     */
    private static boolean isFairWeatherWaterspoutCandidate(StormObject storm) {
        if (!Config.FAIR_WEATHER_WATERSPOUTS_ENABLED.get()
            || !Config.WATERSPOUTS_ENABLED.get()
            || storm == null
            || storm.pos == null
            || storm.isTornadoFormingOrGreater()
            || isHurricaneHelperStorm(storm)
            || DynamicStormController.isNativeCyclone(storm)
            || storm.levelCurIntensityStage > StormObject.STATE_THUNDER) {
            return false;
        }
        // A storm without a manager counts as calm cloud wind.
        double cloudWind = storm.manager == null ? 0.0 : storm.manager.getWindManager().getWindSpeedForClouds();
        return (storm.isGrowing || storm.levelCurIntensityStage == StormObject.STATE_NORMAL) && cloudWind <= 1.35;
    }

    /**
     * Any live thunder-stage cell that is not forming a tornado and is not a hurricane core or
     * native cyclone may join a squall line, whether over land or water.
     */
    private static boolean isSquallLineCandidate(StormObject storm) {
        return storm != null
            && storm.pos != null
            && !storm.isDead
            && storm.levelCurIntensityStage >= StormObject.STATE_THUNDER
            && !storm.isTornadoFormingOrGreater()
            && !isHurricaneHelperStorm(storm)
            && !DynamicStormController.isNativeCyclone(storm);
    }

    private static boolean isGustnadoCandidate(StormObject storm) {
        return storm != null
            && storm.pos != null
            && !storm.isDead
            && storm.stormType == StormObject.TYPE_LAND
            && !storm.isTornadoFormingOrGreater()
            && !isHurricaneHelperStorm(storm)
            && !DynamicStormController.isNativeCyclone(storm)
            && storm.levelCurIntensityStage >= StormObject.STATE_THUNDER
            && (storm.levelCurIntensityStage >= StormObject.STATE_HIGHWIND
                || storm.levelCurIntensityStage >= StormObject.STATE_HAIL
                || storm.isPrecipitating()
                || storm.isGrowing);
    }

    /**
     * Day time is taken modulo 24000, so the 4500–10500 window repeats every in-game day.
     */
    private static boolean isDryAfternoon(ServerLevel level) {
        long dayTime = level.getDayTime() % 24000L;
        return dayTime >= 4500L && dayTime <= 10500L;
    }

    /**
     * Range test in full 3D distance against events of one type only. Other types never block a
     * spawn.
     */
    private static boolean hasNearbyAddonEvent(List<AddonWeatherEvent> events, StormSubtype type, Vec3 center, double range) {
        double rangeSqr = range * range;
        for (AddonWeatherEvent event : events) {
            if (event.type() == type && event.position().distanceToSqr(center) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    private static int countEvents(List<AddonWeatherEvent> events, StormSubtype type) {
        int count = 0;
        for (AddonWeatherEvent event : events) {
            if (event.type() == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds the event and, for dust devils, snow devils, landspouts, waterspouts and gustnadoes,
     * spawns a matching visual entity. It records the entity's UUID under the event id. Entity
     * lifetime is the event's lifetime, at least 20 ticks. Other types get no entity and no map
     * entry.
     */
    private static void addEventAndEntity(ServerLevel level, List<AddonWeatherEvent> events, AddonWeatherEvent event) {
        if (level == null || events == null || event == null) {
            return;
        }
        events.add(event);
        int life = (int) Math.max(20L, event.expireTick() - event.spawnTick());
        DustDevilEntity entity = null;
        if (event.type() == StormSubtype.DUST_DEVIL || event.type() == StormSubtype.SNOW_DEVIL) {
            entity = new DustDevilEntity(level, event.position(), life, event.radius(), event.maxWindMph());
        } else if (event.type() == StormSubtype.LANDSPOUT) {
            // The four entity classes are assigned to a DustDevilEntity variable, so each extends
            // it. Landspout entities get the same 135 mph cap used on radar.
            entity = new LandspoutEntity(level, event.position(), life, event.radius(), Math.min(135.0F, event.maxWindMph()));
        } else if (event.type() == StormSubtype.WATERSPOUT) {
            entity = new WaterspoutEntity(level, event.position(), life, event.radius(), event.maxWindMph());
        } else if (event.type() == StormSubtype.GUSTNADO) {
            entity = new GustnadoEntity(level, event.position(), life, event.radius(), event.maxWindMph());
        }
        if (entity != null) {
            Vec3 motion = event.motion() == null ? Vec3.ZERO : event.motion();
            entity.setDeltaMovement(new Vec3(motion.x, 0.0, motion.z));
            level.addFreshEntity(entity);
            VORTEX_ENTITIES.computeIfAbsent(level.dimension(), key -> new HashMap<>()).put(event.id(), entity.getUUID());
        }
    }

    /**
     * Teleports the visual entity to the event and copies the horizontal motion each tick, so the
     * entity never drifts apart from the event's own path. If the entity has died or unloaded, the
     * id mapping is dropped and the event continues without it.
     */
    private static void syncVortexEntity(ServerLevel level, AddonWeatherEvent event) {
        if (event.isLine() || event.type() == StormSubtype.FLOATER_TORNADO || event.type() == StormSubtype.FLAMMAGENITUS
            || event.type() == StormSubtype.WILDFIRE) {
            return;
        }

        Map<Long, UUID> entities = VORTEX_ENTITIES.get(level.dimension());
        if (entities == null) {
            return;
        }
        UUID entityId = entities.get(event.id());
        if (entityId == null) {
            return;
        }
        Entity entity = level.getEntity(entityId);
        if (entity == null || !entity.isAlive()) {
            entities.remove(event.id());
            return;
        }
        Vec3 target = event.position();
        entity.setPos(target.x, target.y, target.z);
        Vec3 motion = event.motion() == null ? Vec3.ZERO : event.motion();
        entity.setDeltaMovement(new Vec3(motion.x, 0.0, motion.z));
        entity.hurtMarked = true;
    }

    /**
     * Discards the event's visual entity if it can still be found, and drops the mapping in any
     * case. The dimension map is removed once empty.
     */
    private static void releaseVortexEntity(ServerLevel level, AddonWeatherEvent event) {
        Map<Long, UUID> entities = VORTEX_ENTITIES.get(level.dimension());
        if (entities == null) {
            return;
        }
        UUID entityId = entities.remove(event.id());
        if (entityId != null) {
            Entity entity = level.getEntity(entityId);
            if (entity != null) {
                entity.discard();
            }
        }
        if (entities.isEmpty()) {
            VORTEX_ENTITIES.remove(level.dimension());
        }
    }

    /**
     * Like hasNearbyWeather2Thunderstorm, but it also ignores absorbed or decaying cells and
     * returns false when the dimension has no Weather2 manager.
     */
    private static boolean hasNearbyWeather2Storm(ServerLevel level, Vec3 center, double range) {
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return false;
        }
        double rangeSqr = range * range;
        for (WeatherObject object : manager.getStormObjects()) {
            if (object instanceof StormObject storm
                && storm.pos != null
                && !storm.isDead
                && !DynamicStormController.isAbsorbedOrDecaying(storm)
                && storm.pos.distanceToSqr(center) <= rangeSqr
                && storm.levelCurIntensityStage >= StormObject.STATE_THUNDER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mean of the moving cells' motion only. Example: one cell at (0.1, 0, 0) and one at rest give
     * (0.1, 0, 0), not half of it. All cells at rest give zero.
     */
    private static Vec3 averageStormMotion(List<StormObject> cells) {
        Vec3 motion = Vec3.ZERO;
        int count = 0;
        for (StormObject cell : cells) {
            if (cell.motion != null && cell.motion.horizontalDistanceSqr() > 0.00001) {
                motion = motion.add(cell.motion);
                count++;
            }
        }
        return count == 0 ? Vec3.ZERO : motion.scale(1.0 / count);
    }

    /**
     * Highest stage wins, and ties keep the earliest cell. The list must not be empty.
     */
    private static StormObject strongestStorm(List<StormObject> cells) {
        StormObject strongest = cells.get(0);
        for (StormObject cell : cells) {
            if (cell.levelCurIntensityStage > strongest.levelCurIntensityStage) {
                strongest = cell;
            }
        }
        return strongest;
    }

    /**
     * Heading falls back in order: the cell's own horizontal motion, then the global steering
     * wind, then a random direction from the level RNG.
     */
    private static Vec3 stormForward(ServerLevel level, StormObject storm) {
        if (storm.motion != null && storm.motion.horizontalDistanceSqr() > 0.00001) {
            return new Vec3(storm.motion.x, 0.0, storm.motion.z).normalize();
        }
        Vec3 steering = WindSteeringManager.globalWindVector(storm);
        if (steering.horizontalDistanceSqr() > 0.00001) {
            return new Vec3(steering.x, 0.0, steering.z).normalize();
        }
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        return new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
    }

    /**
     * Sorts the caller's list in place, then returns the widest gap between neighbours. Example:
     * [500, −300, 0] sorts to [−300, 0, 500] and returns 500. Fewer than two values give 0.
     */
    private static double largestProjectionGap(List<Double> projections) {
        if (projections.size() < 2) {
            return 0.0;
        }
        projections.sort(Comparator.naturalOrder());
        double largest = 0.0;
        for (int i = 1; i < projections.size(); i++) {
            largest = Math.max(largest, projections.get(i) - projections.get(i - 1));
        }
        return largest;
    }

    /**
     * Starts at 48 mph, adds 9 per stage above thunder and 8 more at hail or above, then adds up
     * to 10 random. The result is clamped to 45–92. Example: a cell two stages above thunder and
     * below hail gives 66 to 76.
     */
    private static float squallLineWind(ServerLevel level, List<StormObject> cells) {
        int maxStage = StormObject.STATE_THUNDER;
        double wind = 48.0;
        for (StormObject cell : cells) {
            maxStage = Math.max(maxStage, cell.levelCurIntensityStage);
        }
        wind += Math.max(0, maxStage - StormObject.STATE_THUNDER) * 9.0;
        if (maxStage >= StormObject.STATE_HAIL) {
            wind += 8.0;
        }
        return (float) Mth.clamp(wind + level.random.nextDouble() * 10.0, 45.0, 92.0);
    }

    /**
     * Keeps x and z and replaces y with the surface height there. surfacePos leaves y unchanged
     * when the chunk is not loaded.
     */
    private static void snapEventToSurface(ServerLevel level, AddonWeatherEvent event) {
        if (event.isLine() || event.type() == StormSubtype.FLOATER_TORNADO || event.type() == StormSubtype.FLAMMAGENITUS) {
            return;
        }
        event.setPosition(new Vec3(event.position().x, surfacePos(level, event.position()).y, event.position().z));
    }

    private static boolean isFireWeather(StormSubtype type) {
        return type == StormSubtype.WILDFIRE || type == StormSubtype.FIRE_WHIRL || type == StormSubtype.FLAMMAGENITUS;
    }

    /**
     * Requires base biome temperature of 0.70 or more and sand, red sand, terracotta, grass or
     * dirt directly below the position.
     */
    private static boolean hotDrySurface(ServerLevel level, BlockPos pos) {
        float temp = level.getBiome(pos).value().getBaseTemperature();
        BlockState ground = level.getBlockState(pos.below());
        return temp >= 0.70F && (ground.is(Blocks.SAND) || ground.is(Blocks.RED_SAND) || ground.is(Blocks.TERRACOTTA)
            || ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(Blocks.COARSE_DIRT));
    }

    /**
     * Requires base biome temperature of 0.28 or less, and either a snow layer at the position or
     * snow block, powder snow or any of three ice types below it.
     */
    private static boolean snowDevilSurface(ServerLevel level, BlockPos pos) {
        float temp = level.getBiome(pos).value().getBaseTemperature();
        BlockState ground = level.getBlockState(pos.below());
        BlockState surface = level.getBlockState(pos);
        return temp <= 0.28F && (surface.is(Blocks.SNOW) || ground.is(Blocks.SNOW_BLOCK) || ground.is(Blocks.POWDER_SNOW)
            || ground.is(Blocks.ICE) || ground.is(Blocks.PACKED_ICE) || ground.is(Blocks.BLUE_ICE));
    }

    private static boolean fireWeatherSurface(ServerLevel level, BlockPos pos) {
        if (level.isRainingAt(pos) || !level.canSeeSky(pos.above())) {
            return false;
        }
        float temp = level.getBiome(pos).value().getBaseTemperature();
        BlockState ground = level.getBlockState(pos.below());
        return (temp >= 0.55F || hotDrySurface(level, pos)) && (isFireFuel(ground) || hotDrySurface(level, pos));
    }

    /**
     * Any log, leaf, plank, flower, crop or tree-replaceable block, or any block id containing
     * grass, hay, wool, wood or bush.
     */
    private static boolean isFireFuel(BlockState state) {
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.PLANKS)
            || state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS) || state.is(BlockTags.REPLACEABLE_BY_TREES)
            || idPathContains(state, "grass") || idPathContains(state, "hay") || idPathContains(state, "wool")
            || idPathContains(state, "wood") || idPathContains(state, "bush");
    }

    /**
     * Places fire in the surface cell if it is air, otherwise one block above. The target must be
     * air with fuel below, loaded and not under rain. It returns whether fire was placed.
     */
    private static boolean tryIgniteSurface(ServerLevel level, BlockPos column) {
        if (!level.isLoaded(column)) {
            return false;
        }
        BlockPos surface = BlockGrabSafety.safeSurface(level, column, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        if (surface == null || !level.isLoaded(surface) || level.isRainingAt(surface)) {
            return false;
        }
        BlockPos firePos = level.getBlockState(surface).isAir() ? surface : surface.above();
        BlockState fuel = level.getBlockState(firePos.below());
        if (!level.getBlockState(firePos).isAir() || !isFireFuel(fuel)) {
            return false;
        }
        BlockGrabSafety.safeSetBlock(level, firePos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
        return true;
    }

    private static SpcRisk fireWeatherRiskAt(ServerLevel level, BlockPos pos) {
        return SpcRisk.NONE;
    }

    /**
     * Zero or negative keeps the feature off. Any positive chance is raised to the floor. Example:
     * 0.01 with floor 0.045 becomes 0.045, and 0.2 stays 0.2.
     */
    private static double enabledChance(double configuredChance, double floor) {
        return configuredChance <= 0.0 ? 0.0 : Math.max(configuredChance, floor);
    }

    /**
     * Snaps to the bottom centre of the world-surface block above the column. It leaves pos
     * untouched when the chunk is unloaded or no surface is found.
     */
    private static Vec3 surfacePos(ServerLevel level, Vec3 pos) {
        BlockPos sample = BlockPos.containing(pos);
        if (!level.isLoaded(sample)) {
            return pos;
        }
        BlockPos surface = BlockGrabSafety.safeSurface(level, sample, Heightmap.Types.WORLD_SURFACE);
        return surface == null ? pos : Vec3.atBottomCenterOf(surface);
    }

    /**
     * Command placement per subtype: squall lines, floaters and flammagenitus are lifted aloft.
     * Water types move to the nearest water found within 128 blocks, or 256 for hurricanes. Land
     * types move to land within 128. If nothing is found, the original surface point is kept.
     */
    private static Vec3 commandSurfacePos(ServerLevel level, Vec3 position, StormSubtype type) {
        Vec3 surface = surfacePos(level, position);
        if (type == StormSubtype.SQUALL_LINE) {
            return squallLineAloftPos(level, surface);
        }
        if (type == StormSubtype.FLOATER_TORNADO) {
            return floaterAloftPos(level, surface);
        }
        if (type == StormSubtype.FLAMMAGENITUS) {
            return flammagenitusAloftPos(level, surface);
        }
        if (type == StormSubtype.WATERSPOUT || type == StormSubtype.HURRICANE || type == StormSubtype.CYCLONE) {
            if (DynamicStormController.isOverWaterOrOcean(level, surface.x, surface.z)) {
                return surface;
            }
            Vec3 water = findCommandSurface(level, surface, true, type == StormSubtype.HURRICANE ? 256 : 128);
            return water == null ? surface : water;
        }
        if (type == StormSubtype.DUST_DEVIL || type == StormSubtype.SNOW_DEVIL || type == StormSubtype.GUSTNADO
            || type == StormSubtype.FIRE_WHIRL || type == StormSubtype.WILDFIRE || type == StormSubtype.LANDSPOUT) {
            if (!DynamicStormController.isOverWaterOrOcean(level, surface.x, surface.z)) {
                return surface;
            }
            Vec3 land = findCommandSurface(level, surface, false, 128);
            return land == null ? surface : land;
        }
        return surface;
    }

    /**
     * Line height is the higher of 42 above the ground and a cloud base. The cloud base is the
     * higher of sea level + 34 and Weather2's lowest cloud layer − 30. It is kept 24 blocks above
     * the world bottom and 20 below the top. Example: sea level 63 and cloud layer 200 give 170.
     */
    private static Vec3 squallLineAloftPos(ServerLevel level, Vec3 pos) {
        Vec3 surface = surfacePos(level, pos);
        double cloudBase = Math.max(level.getSeaLevel() + 34.0, ConfigMisc.Cloud_Layer0_Height - 30.0);
        double y = Mth.clamp(Math.max(surface.y + 42.0, cloudBase), level.getMinBuildHeight() + 24.0, level.getMaxBuildHeight() - 20.0);
        return new Vec3(pos.x, y, pos.z);
    }

    private static Vec3 floaterAloftPos(ServerLevel level, Vec3 pos) {
        Vec3 surface = surfacePos(level, pos);
        double cloudBase = Math.max(level.getSeaLevel() + 32.0, ConfigMisc.Cloud_Layer0_Height - 42.0);
        double y = Mth.clamp(Math.max(surface.y + 18.0, cloudBase), level.getMinBuildHeight() + 16.0, level.getMaxBuildHeight() - 28.0);
        return new Vec3(pos.x, y, pos.z);
    }

    private static Vec3 flammagenitusAloftPos(ServerLevel level, Vec3 pos) {
        Vec3 surface = surfacePos(level, pos);
        double y = Mth.clamp(Math.max(surface.y + 70.0, ConfigMisc.Cloud_Layer0_Height - 8.0), level.getMinBuildHeight() + 48.0, level.getMaxBuildHeight() - 18.0);
        return new Vec3(pos.x, y, pos.z);
    }

    /**
     * Lines search the full build height over the box around both ends. Point events search a
     * square from 12 blocks below to 56 above their position.
     */
    private static AABB impactBox(ServerLevel level, AddonWeatherEvent event, double range) {
        if (event.isLine() && event.lineStart() != null && event.lineEnd() != null) {
            double minX = Math.min(event.lineStart().x, event.lineEnd().x) - range;
            double maxX = Math.max(event.lineStart().x, event.lineEnd().x) + range;
            double minZ = Math.min(event.lineStart().z, event.lineEnd().z) - range;
            double maxZ = Math.max(event.lineStart().z, event.lineEnd().z) + range;
            return new AABB(minX, level.getMinBuildHeight(), minZ, maxX, level.getMaxBuildHeight(), maxZ);
        }
        return new AABB(
            event.position().x - range, event.position().y - 12.0, event.position().z - range,
            event.position().x + range, event.position().y + 56.0, event.position().z + range
        );
    }

    /**
     * Searches square rings 16, 32 … range blocks out, in 16-block steps, sampling only ring
     * edges. Each ring goes from the −x,−z corner. The first loaded sample whose surface matches
     * the wanted water or land is returned, else null. Example: range 128 gives 8 rings.
     */
    private static Vec3 findCommandSurface(ServerLevel level, Vec3 center, boolean water, int range) {
        BlockPos origin = BlockPos.containing(center);
        for (int radius = 16; radius <= range; radius += 16) {
            for (int dx = -radius; dx <= radius; dx += 16) {
                for (int dz = -radius; dz <= radius; dz += 16) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    BlockPos sample = origin.offset(dx, 0, dz);
                    if (!level.isLoaded(sample)) {
                        continue;
                    }
                    Vec3 surface = surfacePos(level, Vec3.atCenterOf(sample));
                    if (DynamicStormController.isOverWaterOrOcean(level, surface.x, surface.z) == water) {
                        return surface;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks a uniform angle and a uniform distance between min and max. Points are therefore
     * denser per area near min. An inverted range collapses to min.
     */
    private static Vec3 randomOffset(ServerLevel level, double min, double max) {
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        double distance = min + level.random.nextDouble() * Math.max(0.0, max - min);
        return new Vec3(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
    }

    private static Vec3 randomMotion(ServerLevel level, double min, double max) {
        Vec3 offset = randomOffset(level, min, max);
        return new Vec3(offset.x, 0.0, offset.z);
    }

    /**
     * A random point along the segment, shifted sideways by up to half the event's thickness
     * either way. Missing ends fall back to the event's position.
     */
    private static Vec3 randomPointNearLine(ServerLevel level, AddonWeatherEvent event) {
        Vec3 start = event.lineStart();
        Vec3 end = event.lineEnd();
        if (start == null || end == null) {
            return event.position();
        }
        double t = level.random.nextDouble();
        Vec3 point = start.lerp(end, t);
        Vec3 line = end.subtract(start);
        Vec3 normal = new Vec3(-line.z, 0.0, line.x).normalize();
        return point.add(normal.scale((level.random.nextDouble() - 0.5) * event.radius()));
    }

    private static Vec3 closestPointOnSegment(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lenSqr = segment.lengthSqr();
        if (lenSqr < 0.00001) {
            return start;
        }
        double t = Mth.clamp(point.subtract(start).dot(segment) / lenSqr, 0.0, 1.0);
        return start.add(segment.scale(t));
    }

    /**
     * Horizontal projection fraction of the point onto the segment, clamped to 0–1. A segment with
     * almost no horizontal length returns the middle, 0.5.
     */
    private static double lineSampleT(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lenSqr = segment.x * segment.x + segment.z * segment.z;
        if (lenSqr < 0.00001) {
            return 0.5;
        }
        return Mth.clamp(((point.x - start.x) * segment.x + (point.z - start.z) * segment.z) / lenSqr, 0.0, 1.0);
    }

    /**
     * Bow is zero at both ends and peaks mid-line at 8.5 percent of length, kept between 20 and
     * 130 blocks. Example: length 760 peaks at 64.6, length 200 at 20, and length 2000 at 130.
     */
    private static double squallLineBowOffset(double t, double lineLength) {
        double clamped = Mth.clamp(t, 0.0, 1.0);
        double centerBow = Math.sin(Math.PI * clamped);
        return Math.min(130.0, Math.max(20.0, lineLength * 0.085)) * centerBow;
    }

    /**
     * Radar intensity per type: a base plus a wind term, or a radius term for wildfire and
     * flammagenitus. Example: a 78 mph squall line gives 48 + 7.8 = 55.8. Unlisted types get 24.
     */
    private static double reflectivity(AddonWeatherEvent event) {
        if (event.type() == StormSubtype.DUST_DEVIL) {
            return 8.0 + event.maxWindMph() * 0.12;
        }
        if (event.type() == StormSubtype.SNOW_DEVIL) {
            return 10.0 + event.maxWindMph() * 0.08;
        }
        if (event.type() == StormSubtype.GUSTNADO) {
            return 14.0 + event.maxWindMph() * 0.13;
        }
        if (event.type() == StormSubtype.FIRE_WHIRL) {
            return 22.0 + event.maxWindMph() * 0.18;
        }
        if (event.type() == StormSubtype.WILDFIRE) {
            return 18.0 + event.radius() * 0.10;
        }
        if (event.type() == StormSubtype.FLAMMAGENITUS) {
            return 34.0 + event.radius() * 0.05;
        }
        if (event.type() == StormSubtype.FLOATER_TORNADO) {
            return 24.0 + event.maxWindMph() * 0.15;
        }
        if (event.type() == StormSubtype.SQUALL_LINE) {
            return 48.0 + event.maxWindMph() * 0.10;
        }
        if (event.type() == StormSubtype.HURRICANE) {
            return 40.0 + event.maxWindMph() * 0.09;
        }
        if (event.type() == StormSubtype.WATERSPOUT) {
            return 28.0 + event.maxWindMph() * 0.18;
        }
        if (event.type() == StormSubtype.LANDSPOUT) {
            return 22.0 + event.maxWindMph() * 0.14;
        }
        return 24.0;
    }

    /**
     * Maps an event to a risk tier for radar labels. Squall lines and hurricanes scale with wind,
     * wildfire with radius, and small vortices are always marginal. Any type not listed, such as
     * cyclones, is TSTM.
     */
    private static SpcRisk riskForEvent(AddonWeatherEvent event) {
        if (event.type() == StormSubtype.SQUALL_LINE) {
            return event.maxWindMph() >= 75.0F ? SpcRisk.MODERATE
                : event.maxWindMph() >= 58.0F ? SpcRisk.ENHANCED : SpcRisk.SLIGHT;
        }
        if (event.type() == StormSubtype.HURRICANE) {
            return event.maxWindMph() >= 130.0F ? SpcRisk.HIGH
                : event.maxWindMph() >= 96.0F ? SpcRisk.MODERATE : SpcRisk.ENHANCED;
        }
        if (event.type() == StormSubtype.WILDFIRE) {
            return event.radius() >= 90.0F ? SpcRisk.ENHANCED
                : event.radius() >= 52.0F ? SpcRisk.SLIGHT : SpcRisk.MARGINAL;
        }
        if (event.type() == StormSubtype.FIRE_WHIRL) {
            return event.maxWindMph() >= 92.0F ? SpcRisk.ENHANCED : SpcRisk.SLIGHT;
        }
        if (event.type() == StormSubtype.FLAMMAGENITUS) {
            return SpcRisk.SLIGHT;
        }
        if (event.type() == StormSubtype.FLOATER_TORNADO) {
            return event.maxWindMph() >= 96.0F ? SpcRisk.SLIGHT : SpcRisk.MARGINAL;
        }
        if (event.type() == StormSubtype.DUST_DEVIL || event.type() == StormSubtype.SNOW_DEVIL
            || event.type() == StormSubtype.GUSTNADO
            || event.type() == StormSubtype.LANDSPOUT || event.type() == StormSubtype.WATERSPOUT) {
            return SpcRisk.MARGINAL;
        }
        return SpcRisk.TSTM;
    }

    /**
     * Projects per-tick motion onto the direction from radar to storm and multiplies by 20 for
     * blocks per second. Positive means moving away. Example: motion (0.1, 0, 0) for a storm due
     * east gives 2.0.
     */
    private static double radialVelocity(Vec3 radarPos, Vec3 stormPos, Vec3 motion) {
        if (radarPos == null || stormPos == null || motion == null) {
            return 0.0;
        }
        double dx = stormPos.x - radarPos.x;
        double dz = stormPos.z - radarPos.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        return distance < 0.001 ? 0.0 : ((motion.x * dx + motion.z * dz) / distance) * 20.0;
    }

    /**
     * Stage from wind thresholds 65, 86, 111, 136, 166 and 200 mph give 4 to 9. Example: 100 mph
     * is stage 5. Below 65 gives 0, and the label is then empty.
     */
    private static int inferredStage(float windMph) {
        if (windMph >= 200.0F) {
            return 9;
        }
        if (windMph >= 166.0F) {
            return 8;
        }
        if (windMph >= 136.0F) {
            return 7;
        }
        if (windMph >= 111.0F) {
            return 6;
        }
        if (windMph >= 86.0F) {
            return 5;
        }
        if (windMph >= 65.0F) {
            return 4;
        }
        return 0;
    }

    private static String inferredStageLabel(float windMph) {
        int stage = inferredStage(windMph);
        return stage <= 0 ? "" : "S" + stage;
    }

    /**
     * Shifts game time left 20 bits and XORs a random value below 1,000,000, which fits in those
     * 20 bits. Ids from different ticks therefore differ in their high bits, while two ids in one
     * tick clash only if the random draws match.
     */
    private static long nextId(long gameTime, ServerLevel level) {
        return (gameTime << 20) ^ level.random.nextInt(1_000_000);
    }

    /**
     * Filters by full 3D distance to each player against the configured sync range. A payload goes
     * to every player each time, even with no events near, so the player always gets the current
     * nearby set.
     */
    private static void sync(ServerLevel level, List<AddonWeatherEvent> events) {
        for (ServerPlayer player : level.players()) {
            List<AddonWeatherEvent> nearby = events.stream()
                .filter(event -> event.position().distanceTo(player.position()) <= Config.MULTIPLAYER_SYNC_RANGE_BLOCKS.get())
                .toList();
            NetworkSafety.sendToPlayer(player, new AddonWeatherEventSyncPayload(nearby));
        }
    }
}
