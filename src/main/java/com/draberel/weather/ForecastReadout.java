/*
 * Builds the weather-forecast readout a player gets from Weather2's forecast block, as a network
 * payload and as chat lines. `use` or `extendWeather2Scan` picks a mode per player (0 classic
 * scan, 1 recent tornado tracks, 2 risk outlook), builds the payload and registers a live display.
 * `tick` must run for each server level: it prunes stale mode toggles and re-sends fresh payloads
 * to players still near the block. Three static maps, each keyed by dimension and then by player
 * UUID or alert key, hold the display, mode and alert-polygon state between calls.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.network.ForecastPolygonSnapshot;
import com.draberel.network.ForecastRiskSnapshot;
import com.draberel.network.ForecastSnapshotPayload;
import com.draberel.network.ForecastTrackSnapshot;
import com.draberel.radar.RadarService;
import com.draberel.radar.RadarStormSnapshot;
import com.draberel.survey.TornadoSurveySavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import weather2.ServerTickHandler;
import weather2.config.ConfigStorm;
import weather2.weathersystem.WeatherManagerServer;

/**
 * All mutable state lives in the static maps below, each split by dimension, so entries made in
 * one level never affect another.
 */
public final class ForecastReadout {
    /**
     * Acts as a floor for the configured radar range, and the result is then clamped to 512..8192.
     * A config of 2000 gives max(2000, 4096) = 4096; a config of 10000 gives 8192.
     */
    private static final int DEFAULT_RANGE_BLOCKS = 4096;
    /**
     * Caps how many storms or tracks are written to chat; the track payload keeps up to MAX_LINES
     * + 2 = 6 entries.
     */
    private static final int MAX_LINES = 4;
    /**
     * `tick` re-sends a display's payload only when at least this many game ticks have passed
     * since its last sync.
     */
    private static final int LIVE_UPDATE_INTERVAL_TICKS = 2;
    /**
     * 12000 ticks, ten minutes at 20 ticks per second. This is the lifetime of a live display and
     * the window in which a repeat use toggles the mode. It is also when an idle mode state is
     * dropped.
     */
    private static final long DISPLAY_TICKS = 12_000L;
    /**
     * Registry id compared in `isForecastBlock`.
     */
    private static final ResourceLocation WEATHER_FORECAST_ID = ResourceLocation.fromNamespaceAndPath("weather2", "weather_forecast");
    /**
     * One live display per player per dimension; a new use replaces the old entry.
     */
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, ActiveDisplay>> ACTIVE_DISPLAYS = new HashMap<>();
    /**
     * Remembers each player's last plain use (block, mode, tick) so that consecutive uses
     * alternate between classic and risk modes.
     */
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, ForecastModeState>> MODE_STATES = new HashMap<>();
    /**
     * Keyed by "stormId:product:type"; keeps an issued alert polygon fixed while its storm keeps
     * roughly the same heading.
     */
    private static final Map<ResourceKey<Level>, Map<String, CachedAlertPolygon>> ALERT_POLYGON_CACHE = new HashMap<>();
    /**
     * About 0.978. Both compared vectors are unit length, so a dot product below this means the
     * heading turned by more than 12 degrees.
     */
    private static final double ALERT_POLYGON_REISSUE_DIRECTION_DOT = Math.cos(Math.toRadians(12.0D));
    /**
     * Shortest along-track length of a warning polygon, in blocks.
     */
    private static final double ALERT_POLYGON_MIN_LEAD_BLOCKS = 720.0D;
    /**
     * 20 * 60 * 10 = 12000 ticks; cache entries not touched for longer than this are pruned.
     */
    private static final long ALERT_POLYGON_CACHE_TTL_TICKS = 20L * 60L * 10L;

    private ForecastReadout() {}

    /** Sends a forecast payload to the player and registers a live display for it. */
    public static void extendWeather2Scan(Level level, BlockPos pos, Player player, boolean showTracks) {
        // Client-side calls, and players that are not ServerPlayers, get nothing, because the
        // payload can only be sent from the server.
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer serverPlayer)) return;
        // Same clamp as in `use`, so both entry points scan the same radius.
        int range = Math.max(512, Math.min(Math.max(Config.RADAR_RANGE_BLOCKS.get(), DEFAULT_RANGE_BLOCKS), 8192));
        // The mode is chosen first because the payload contents depend on it. Registering after
        // the send records the current tick as the last sync, so `tick` waits a full interval
        // before re-sending.
        int mode = modeForUse(serverLevel, pos, serverPlayer, showTracks);
        com.draberel.network.NetworkSafety.sendToPlayer(serverPlayer, buildPayload(serverLevel, pos, range, mode));
        registerActiveDisplay(serverLevel, pos, range, mode, serverPlayer);
    }

    /**
     * Server-side use of the forecast block. It sends the payload and live display when the user
     * is a ServerPlayer, then writes the chat readout for the chosen mode. It always returns
     * CONSUME on the server and SUCCESS on the client.
     */
    public static InteractionResult use(Level level, BlockPos pos, Player player, boolean showTracks) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.CONSUME;

        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(serverLevel);
        int range = Math.max(512, Math.min(Math.max(Config.RADAR_RANGE_BLOCKS.get(), DEFAULT_RANGE_BLOCKS), 8192));
        // A non-ServerPlayer still gets the chat lines, but no payload or live display, and always
        // mode 0 unless tracks were asked for.
        ServerPlayer serverPlayer = player instanceof ServerPlayer sp ? sp : null;
        int mode = modeForUse(serverLevel, pos, serverPlayer, showTracks);
        ForecastSnapshotPayload payload = buildPayload(serverLevel, pos, range, mode);
        List<RadarStormSnapshot> snapshots = payload.storms();
        List<ForecastTrackSnapshot> tracks = payload.tracks();
        if (serverPlayer != null) {
            com.draberel.network.NetworkSafety.sendToPlayer(serverPlayer, payload);
            registerActiveDisplay(serverLevel, pos, range, mode, serverPlayer);
        }

        player.sendSystemMessage(Component.literal(titleForMode(mode)).withStyle(ChatFormatting.AQUA));
        // Track mode prints only track lines; the storm list is empty in this mode anyway.
        if (mode == 1) {
            sendTrackLines(player, pos, tracks);
            return InteractionResult.CONSUME;
        }
        // Risk mode prints the outlook and outbreak lines instead of the per-storm list.
        if (mode == 2) {
            sendRiskLines(player, payload.risk(), snapshots);
            return InteractionResult.CONSUME;
        }

        // Classic mode: environment and nearest low-pressure lines come first, even when no storms
        // are in range.
        sendEnvironmentLine(player, manager, pos);
        sendLowPressureLine(serverLevel, player, pos);
        if (snapshots.isEmpty()) {
            player.sendSystemMessage(Component.literal("Radar: no tracked storm/tornado returns inside " + range + " blocks.").withStyle(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }

        // The payload list is sorted by severity descending and then by distance, so index 0 is
        // the most severe, nearest return.
        RadarStormSnapshot strongest = snapshots.get(0);
        player.sendSystemMessage(Component.literal("Outlook: " + strongest.risk() + " / strongest return " + Math.round(distance(pos, strongest)) + " blocks " + bearing(pos, strongest)).withStyle(colorFor(strongest.severity())));
        int count = Math.min(MAX_LINES, snapshots.size());
        for (int i = 0; i < count; i++) {
            RadarStormSnapshot snapshot = snapshots.get(i);
            player.sendSystemMessage(Component.literal(lineFor(pos, snapshot)).withStyle(colorFor(snapshot.severity())));
        }
        // Reports how many returns were left out of the chat list; they are still in the payload.
        if (snapshots.size() > count) {
            player.sendSystemMessage(Component.literal("+" + (snapshots.size() - count) + " weaker returns in range.").withStyle(ChatFormatting.DARK_GRAY));
        }
        return InteractionResult.CONSUME;
    }

    /** A player using Weather2's forecast block gets the readout; a sneaking use asks for the recent tracks. */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The block is checked before `use` runs. Cancelling with `use`'s result replaces the
        // block's normal interaction with this readout.
        if (event.getLevel() instanceof ServerLevel level && isForecastBlock(level, event.getPos())) {
            event.setCancellationResult(use(level, event.getPos(), event.getEntity(), event.getEntity().isShiftKeyDown()));
            event.setCanceled(true);
        }
    }

    /** Re-sends live forecast payloads to players still near an active forecast block. */
    public static void tick(ServerLevel level) {
        // Runs before the empty-display early return, so mode states also expire in levels with no
        // live displays.
        cleanupModeStates(level);
        Map<java.util.UUID, ActiveDisplay> displays = ACTIVE_DISPLAYS.get(level.dimension());
        if (displays == null || displays.isEmpty()) return;
        long now = level.getGameTime();
        var iterator = displays.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ActiveDisplay display = entry.getValue();
            // A display ends when its ten minutes run out or when the forecast block at its origin
            // is gone or its chunk is unloaded.
            if (now > display.expiresTick() || !isForecastBlock(level, display.origin())) {
                iterator.remove();
                continue;
            }
            // Throttle: with an interval of 2, a display last synced at tick 100 is next sent at
            // tick 102.
            if (now - display.lastSyncTick() < LIVE_UPDATE_INTERVAL_TICKS) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // The player is offline or in another dimension, so the display is dropped rather than
            // kept for later.
            if (player == null || player.level() != level) {
                iterator.remove();
                continue;
            }
            // Beyond 128 blocks the entry is kept but not sent. Because lastSyncTick is not
            // advanced, a player who walks back before expiry is updated on the next tick.
            if (player.distanceToSqr(display.origin().getX() + 0.5D, display.origin().getY() + 0.5D, display.origin().getZ() + 0.5D) > 128.0D * 128.0D) {
                continue;
            }
            com.draberel.network.NetworkSafety.sendToPlayer(player, buildPayload(level, display.origin(), display.range(), display.mode()));
            // The record is immutable, so the entry is swapped for a copy carrying the new sync
            // tick while the expiry stays unchanged.
            entry.setValue(new ActiveDisplay(display.origin(), display.range(), display.mode(), display.expiresTick(), now));
        }
        // Empty per-dimension maps are removed so the outer map only holds dimensions with active
        // displays.
        if (displays.isEmpty()) {
            ACTIVE_DISPLAYS.remove(level.dimension());
        }
    }

    private static void registerActiveDisplay(ServerLevel level, BlockPos pos, int range, int mode, ServerPlayer player) {
        // Expiry is set DISPLAY_TICKS ahead, and lastSyncTick is now because the caller has just
        // sent the payload. The position is made immutable so a mutable BlockPos from the caller
        // cannot shift the stored origin.
        ACTIVE_DISPLAYS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>())
                .put(player.getUUID(), new ActiveDisplay(pos.immutable(), range, mode, level.getGameTime() + DISPLAY_TICKS, level.getGameTime()));
    }

    /**
     * Sneak-use always gives track mode and leaves the toggle state alone. For example, uses at
     * the same block at ticks 100, 200 and 300 give modes 0, 2 and 0. A use at another block, or
     * more than 12000 ticks later, restarts at 0.
     */
    private static int modeForUse(ServerLevel level, BlockPos pos, ServerPlayer player, boolean showTracks) {
        if (showTracks) return 1;
        if (player == null) return 0;

        Map<java.util.UUID, ForecastModeState> states = MODE_STATES.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        ForecastModeState previous = states.get(player.getUUID());
        // A second call at the same block in the same game tick returns the stored mode instead of
        // toggling a second time.
        if (previous != null && previous.origin().equals(pos) && previous.lastUseTick() == level.getGameTime()) {
            return previous.mode();
        }

        int nextMode = previous != null
                && previous.origin().equals(pos)
                && level.getGameTime() - previous.lastUseTick() <= DISPLAY_TICKS
                && previous.mode() == 0 ? 2 : 0;
        states.put(player.getUUID(), new ForecastModeState(pos.immutable(), nextMode, level.getGameTime()));
        return nextMode;
    }

    /**
     * Drops mode states idle for more than DISPLAY_TICKS, and then the dimension's map if it is
     * empty.
     */
    private static void cleanupModeStates(ServerLevel level) {
        Map<java.util.UUID, ForecastModeState> states = MODE_STATES.get(level.dimension());
        if (states == null || states.isEmpty()) return;
        long now = level.getGameTime();
        states.entrySet().removeIf(entry -> now - entry.getValue().lastUseTick() > DISPLAY_TICKS);
        if (states.isEmpty()) {
            MODE_STATES.remove(level.dimension());
        }
    }

    /**
     * Mode 1 carries only tracks, with empty storms and polygons and an EMPTY risk. Other modes
     * carry filtered, sorted storms, the risk outlook and alert polygons, but no tracks. Polygons
     * are built from the same sorted list, so stronger storms claim the limited polygon slots
     * first.
     */
    private static ForecastSnapshotPayload buildPayload(ServerLevel level, BlockPos pos, int range, int mode) {
        List<RadarStormSnapshot> snapshots = mode == 1 ? List.of() : RadarService.buildSnapshot(level, pos, range).stream()
                .filter(ForecastReadout::isForecastReturn)
                .sorted(Comparator.comparingInt(RadarStormSnapshot::severity).reversed()
                        .thenComparingDouble(snapshot -> distance(pos, snapshot)))
                .toList();
        List<ForecastTrackSnapshot> tracks = mode == 1 ? buildTrackSnapshots(level, pos, range) : List.of();
        ForecastRiskSnapshot risk = mode == 1 ? ForecastRiskSnapshot.EMPTY : buildRiskSnapshot(level, pos, range);
        List<ForecastPolygonSnapshot> polygons = mode == 1 ? List.of() : buildPolygons(level, pos, range, snapshots, risk);
        return new ForecastSnapshotPayload(pos, range, mode, snapshots, tracks, polygons, risk);
    }

    /**
     * Flattens the computed outlook into the network record field by field; the argument order
     * must match the record's component order.
     */
    private static ForecastRiskSnapshot buildRiskSnapshot(ServerLevel level, BlockPos pos, int range) {
        SpcOutlookService.Outlook outlook = SpcOutlookService.compute(level, Vec3.atCenterOf(pos), range);
        return new ForecastRiskSnapshot(
                outlook.categorical().label(),
                outlook.categorical().severity(),
                outlook.categorical().color(),
                outlook.tornado().label(),
                outlook.tornado().severity(),
                outlook.tornado().color(),
                outlook.wind().label(),
                outlook.wind().severity(),
                outlook.wind().color(),
                outlook.hail().label(),
                outlook.hail().severity(),
                outlook.hail().color(),
                outlook.hazard(),
                outlook.stormCount(),
                outlook.severeCount(),
                outlook.maxWindMph()
        );
    }

    /**
     * Only tracks that ended within the recent window are kept, with a window of at least 20
     * ticks. A track also needs a point inside the window within range; it is then ranked by that
     * nearest point. A track with no point in the window gets Double.MAX_VALUE from
     * `trackDistance` and so fails the range filter.
     */
    private static List<ForecastTrackSnapshot> buildTrackSnapshots(ServerLevel level, BlockPos pos, int range) {
        TornadoSurveySavedData data = TornadoSurveySavedData.get(level);
        Vec3 origin = Vec3.atCenterOf(pos);
        long now = level.getGameTime();
        long recentWindow = Math.max(20L, Config.SURVEY_RECENT_TRACK_WINDOW_TICKS.get());
        long minTick = now - recentWindow;
        return data.tracks().stream()
                .filter(track -> track.endTick() >= minTick)
                .filter(track -> trackDistance(track, origin, minTick) <= range)
                .sorted(Comparator.comparingDouble(track -> trackDistance(track, origin, minTick)))
                .limit(MAX_LINES + 2)
                .map(track -> toTrackSnapshot(track, origin, now, recentWindow, range))
                .toList();
    }

    /**
     * Point compaction is left to the track with a limit of 42 and the same window, origin and
     * range. Age since the track ended is clamped to 0 if the end tick is ahead of the current
     * time.
     */
    private static ForecastTrackSnapshot toTrackSnapshot(TornadoSurveySavedData.TornadoTrack track, Vec3 origin, long now, long recentWindow, int range) {
        List<ForecastTrackSnapshot.Point> points = track.compactRecentPoints(42, now, recentWindow, origin, range).stream()
                .map(point -> new ForecastTrackSnapshot.Point(point.x(), point.z()))
                .toList();
        return new ForecastTrackSnapshot(track.displayId(), track.primarySubtype(), track.maxWindMph(), track.maxWidthBlocks(), Math.max(0L, now - track.endTick()), points);
    }

    /**
     * Distance from the origin to the nearest track point at or after minTick; Double.MAX_VALUE
     * when no point qualifies.
     */
    private static double trackDistance(TornadoSurveySavedData.TornadoTrack track, Vec3 origin, long minTick) {
        double best = Double.MAX_VALUE;
        for (TornadoSurveySavedData.TrackPoint point : track.points()) {
            if (point.tick() < minTick) continue;
            best = Math.min(best, point.distanceTo(origin));
        }
        return best;
    }

    /**
     * Chat summary for track mode, at most MAX_LINES lines plus a count of the hidden tracks.
     */
    private static void sendTrackLines(Player player, BlockPos pos, List<ForecastTrackSnapshot> tracks) {
        if (tracks.isEmpty()) {
            player.sendSystemMessage(Component.literal("Recent tracks: none near this forecaster.").withStyle(ChatFormatting.GRAY));
            return;
        }
        int count = Math.min(MAX_LINES, tracks.size());
        for (int i = 0; i < count; i++) {
            ForecastTrackSnapshot track = tracks.get(i);
            player.sendSystemMessage(Component.literal(trackLine(pos, track)).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (tracks.size() > count) {
            player.sendSystemMessage(Component.literal("+" + (tracks.size() - count) + " older/nearby tracks hidden.").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static void sendRiskLines(Player player, ForecastRiskSnapshot risk, List<RadarStormSnapshot> snapshots) {
        // A null risk is treated as the EMPTY snapshot, so the format calls below always have
        // values.
        ForecastRiskSnapshot safe = risk == null ? ForecastRiskSnapshot.EMPTY : risk;
        player.sendSystemMessage(Component.literal(String.format(
                Locale.ROOT,
                "Risk: Categorical %s, Tornado %s, Wind %s, Hail %s",
                safe.categoricalLabel(),
                safe.tornadoLabel(),
                safe.windLabel(),
                safe.hailLabel()
        )).withStyle(colorFor(safe.categoricalSeverity())));
        player.sendSystemMessage(Component.literal(String.format(
                Locale.ROOT,
                "Hazard: %s, %d storms, %d severe, max wind %.0f MPH",
                safe.hazard(),
                safe.stormCount(),
                safe.severeCount(),
                safe.maxWindMph()
        )).withStyle(ChatFormatting.GRAY));
        // Uses the same outbreak test as the OUTBREAK map polygon, so the chat line and the
        // polygon appear together.
        if (outbreakPotential(safe, snapshots)) {
            player.sendSystemMessage(Component.literal("Tornado outbreak setup: multiple tornado-capable storms possible.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Each storm gets at most one polygon, tested in order: tornado warning or emergency, severe
     * warning, tornado watch, severe watch. Up to 18 storm polygons are made, then risk ellipses
     * are appended, and the whole list is cut to 32. Every alert shares one expiry tick, at least
     * 1200 ticks ahead.
     */
    private static List<ForecastPolygonSnapshot> buildPolygons(ServerLevel level, BlockPos pos, int range, List<RadarStormSnapshot> snapshots, ForecastRiskSnapshot risk) {
        ArrayList<ForecastPolygonSnapshot> result = new ArrayList<>();
        long now = level.getGameTime();
        // Pruning first keeps `stableAlertPolygon` from reusing an entry idle for more than ten
        // minutes.
        pruneAlertPolygonCache(level, now);
        long expires = now + Math.max(1_200L, Config.ALERT_COOLDOWN_TICKS.get());
        for (RadarStormSnapshot snapshot : snapshots) {
            if (result.size() >= 18) break;
            // A null label becomes "", which matches none of the substring tests.
            String label = snapshot.label() == null ? "" : snapshot.label().toLowerCase(Locale.ROOT);
            if (isWaterspoutLabel(label)
                    || label.contains("satellite")
                    || label.contains("landspout")
                    || label.contains("dust devil")
                    || label.contains("gustnado")) continue;
            // A warning needs a confirmed circulation plus a "tornado" label. Severe-warning tests
            // run only when that fails, so a storm never gets both.
            boolean tornadoWarning = isEasTornado(snapshot, label);
            boolean severeWarning = !tornadoWarning && isSevereWarning(snapshot, label);
            if (tornadoWarning) {
                // For example, a confirmed tornado at 160 mph becomes an emergency (TOR-E) with
                // wider half widths 520/920 capped at 1400; at 120 mph with lower severity it is a
                // plain TOR warning.
                if (snapshot.windMph() >= 155.0D || snapshot.severity() >= SpcRisk.HIGH.severity()) {
                    result.add(pathPolygon(level, snapshot, "Tornado Emergency", "TOR-E", 0, 0xF5D823FF, expires, 520.0D, 920.0D, 1_400.0D));
                } else {
                    result.add(pathPolygon(level, snapshot, "Tornado Warning", "TOR", 0, 0xF5FF3030, expires, 430.0D, 780.0D, 1_200.0D));
                }
            } else if (severeWarning) {
                result.add(pathPolygon(level, snapshot, "Severe Thunderstorm Warning", "SVR", 0, 0xF5FFD23F, expires, 520.0D, 980.0D, 1_500.0D));
            } else if (snapshot.hookEcho() && snapshot.severity() >= SpcRisk.SLIGHT.severity()) {
                result.add(pathPolygon(level, snapshot, "Tornado Watch", "TOR WATCH", 1, 0xE8F6C945, expires, 900.0D, 1_500.0D, Math.min(Config.ALERT_WATCH_RANGE_BLOCKS.get(), 2_200.0D)));
            } else if (snapshot.severity() >= SpcRisk.SLIGHT.severity() && (snapshot.windMph() >= 45.0D || snapshot.reflectivityDbz() >= 45.0D || label.contains("squall") || label.contains("supercell") || label.contains("hail"))) {
                result.add(pathPolygon(level, snapshot, "Severe Thunderstorm Watch", "SVR WATCH", 1, 0xE8B8F15A, expires, 980.0D, 1_650.0D, Math.min(Config.ALERT_WATCH_RANGE_BLOCKS.get(), 2_400.0D)));
            }
        }
        addRiskPolygons(result, pos, range, risk, snapshots);
        return result.stream().limit(32).toList();
    }

    /**
     * The exclusions also drop any label containing "dust", which is broader than the "dust devil"
     * skip in `buildPolygons`.
     */
    private static boolean isEasTornado(RadarStormSnapshot snapshot, String label) {
        return snapshot.hasConfirmedCirculation()
                && label.contains("tornado")
                && !label.contains("satellite")
                && !label.contains("landspout")
                && !label.contains("waterspout")
                && !label.contains("water spout")
                && !label.contains("gustnado")
                && !label.contains("dust");
    }

    private static boolean isWaterspoutLabel(String label) {
        return label.contains("waterspout") || label.contains("water spout");
    }

    /**
     * Any single condition is enough: 58 mph wind, 55 dBZ, or one of the listed words in the
     * label.
     */
    private static boolean isSevereWarning(RadarStormSnapshot snapshot, String label) {
        return snapshot.windMph() >= 58.0D
                || snapshot.reflectivityDbz() >= 55.0D
                || label.contains("squall")
                || label.contains("supercell")
                || label.contains("hail")
                || label.contains("severe");
    }

    /**
     * Builds a quadrilateral from the storm's display point along its motion, narrower at the
     * start and wider at the projected end. Width example for a TOR warning on a 1000-block-wide
     * storm: start half width max(430, 550) = 550, end half width max(780, 850) = 850, both under
     * the 1200 cap.
     */
    private static ForecastPolygonSnapshot pathPolygon(ServerLevel level, RadarStormSnapshot snapshot, String label, String product, int type, int color, long expires, double halfWidth, double futureHalfWidth, double maxHalfWidth) {
        Vec3 start = new Vec3(displayX(snapshot), 0.0D, displayZ(snapshot));
        Vec3 motion = new Vec3(snapshot.motionX(), 0.0D, snapshot.motionZ());
        // With no measurable motion, the path points toward negative Z (north) for at least 120
        // blocks. Otherwise the end is the position after the configured number of lead ticks of
        // motion.
        Vec3 end = motion.horizontalDistanceSqr() < 1.0E-6D
                ? start.add(0.0D, 0.0D, -Math.max(120.0D, halfWidth))
                : start.add(motion.scale(Config.ALERT_WARNING_PATH_LEAD_TICKS.get()));
        Vec3 axis = end.subtract(start);
        // Handles a zero lead-tick setting, where motion times zero puts the end on the start
        // point and the axis could not be normalized.
        if (axis.horizontalDistanceSqr() < 1.0E-6D) axis = new Vec3(0.0D, 0.0D, -1.0D);
        Vec3 direction = axis.normalize();
        double axisLength = Math.sqrt(axis.horizontalDistanceSqr());
        // Short paths are stretched along their heading. For a TOR warning the minimum is max(720,
        // 780 * 1.35) = 1053 blocks.
        double minimumLead = Math.max(ALERT_POLYGON_MIN_LEAD_BLOCKS, futureHalfWidth * 1.35D);
        if (axisLength < minimumLead) {
            end = start.add(direction.scale(minimumLead));
            axis = end.subtract(start);
            direction = axis.normalize();
        }
        // Unit vector perpendicular to the heading in the XZ plane, used to offset the corners to
        // each side.
        Vec3 normal = new Vec3(-direction.z, 0.0D, direction.x).normalize();
        double currentHalf = Math.min(maxHalfWidth, Math.max(halfWidth, snapshot.width() * 0.55D));
        double futureHalf = Math.min(maxHalfWidth, Math.max(futureHalfWidth, snapshot.width() * 0.85D));
        // Corners run start-left, start-right, end-right, end-left, so the edges trace the outline
        // without crossing.
        List<ForecastPolygonSnapshot.Point> points = List.of(
                new ForecastPolygonSnapshot.Point(start.x - normal.x * currentHalf, start.z - normal.z * currentHalf),
                new ForecastPolygonSnapshot.Point(start.x + normal.x * currentHalf, start.z + normal.z * currentHalf),
                new ForecastPolygonSnapshot.Point(end.x + normal.x * futureHalf, end.z + normal.z * futureHalf),
                new ForecastPolygonSnapshot.Point(end.x - normal.x * futureHalf, end.z - normal.z * futureHalf)
        );
        // The unit direction is passed as the cached heading, which keeps the dot-product test in
        // `alertPathChanged` a pure cosine.
        return stableAlertPolygon(level, snapshot, label, product, type, color, expires, start, end, direction, points);
    }

    /**
     * If the cached alert for this storm and product still matches, its stored corner points are
     * returned, so the drawn polygon stays put while the storm moves inside it. Touching only
     * refreshes the timestamp. Colour and expiry always come from the current call. Otherwise the
     * new geometry replaces the cache entry.
     */
    private static ForecastPolygonSnapshot stableAlertPolygon(ServerLevel level, RadarStormSnapshot snapshot, String label, String product, int type, int color, long expires, Vec3 start, Vec3 end, Vec3 axis, List<ForecastPolygonSnapshot.Point> points) {
        long now = level.getGameTime();
        String key = snapshot.id() + ":" + product + ":" + type;
        Map<String, CachedAlertPolygon> cache = ALERT_POLYGON_CACHE.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        CachedAlertPolygon cached = cache.get(key);
        if (cached != null && !alertPathChanged(cached, label, product, type, start, end, axis)) {
            CachedAlertPolygon touched = cached.touch(now);
            cache.put(key, touched);
            return new ForecastPolygonSnapshot(label, product, type, color, expires, touched.points());
        }
        cache.put(key, new CachedAlertPolygon(points, start.x, start.z, end.x, end.z, axis.x, axis.z, label, product, type, now));
        return new ForecastPolygonSnapshot(label, product, type, color, expires, points);
    }

    private static boolean alertPathChanged(CachedAlertPolygon cached, String label, String product, int type, Vec3 start, Vec3 end, Vec3 axis) {
        // A different label, product or type always counts as a change, so an upgrade such as TOR
        // to TOR-E reissues the polygon.
        if (cached.type() != type || !cached.label().equals(label) || !cached.product().equals(product)) return true;
        // Cosine of the heading change: a 10-degree turn gives about 0.985 and keeps the old
        // polygon, while a 15-degree turn gives about 0.966 and reissues it.
        double headingDot = cached.directionX() * axis.x + cached.directionZ() * axis.z;
        return headingDot < ALERT_POLYGON_REISSUE_DIRECTION_DOT;
    }

    /**
     * Removes cache entries not touched for more than ALERT_POLYGON_CACHE_TTL_TICKS, and then the
     * dimension's map if it is empty.
     */
    private static void pruneAlertPolygonCache(ServerLevel level, long now) {
        Map<String, CachedAlertPolygon> cache = ALERT_POLYGON_CACHE.get(level.dimension());
        if (cache == null || cache.isEmpty()) return;
        cache.entrySet().removeIf(entry -> now - entry.getValue().updatedAt() > ALERT_POLYGON_CACHE_TTL_TICKS);
        if (cache.isEmpty()) {
            ALERT_POLYGON_CACHE.remove(level.dimension());
        }
    }

    /**
     * Draws one centred ellipse for each outlook level from 1 up to the categorical severity, and
     * each higher level uses a smaller scale, so the rings nest. With range 4096, the SLIGHT ring
     * has semi-axes 4096 * 0.63 ≈ 2580 and 2580 * 0.62 ≈ 1600 blocks, turned 35 degrees. These
     * polygons carry expiry 0, unlike the alerts.
     */
    private static void addRiskPolygons(List<ForecastPolygonSnapshot> result, BlockPos pos, int range, ForecastRiskSnapshot risk, List<RadarStormSnapshot> snapshots) {
        ForecastRiskSnapshot safe = risk == null ? ForecastRiskSnapshot.EMPTY : risk;
        // Clamped so a severity above HIGH draws no extra levels and a negative one draws none.
        int severity = Math.max(0, Math.min(safe.categoricalSeverity(), SpcRisk.HIGH.severity()));
        double centerX = pos.getX() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;
        for (int i = 1; i <= severity; i++) {
            SpcRisk spcRisk = SpcRisk.fromSeverity(i);
            double scale = switch (spcRisk) {
                case TSTM -> 0.92D;
                case MARGINAL -> 0.78D;
                case SLIGHT -> 0.63D;
                case ENHANCED -> 0.48D;
                case MODERATE -> 0.34D;
                case HIGH -> 0.22D;
                default -> 0.0D;
            };
            // A level with no listed scale falls to default 0 and is skipped.
            if (scale <= 0.0D) continue;
            result.add(new ForecastPolygonSnapshot(
                    spcRisk.label() + " Risk",
                    spcRisk.label(),
                    2,
                    withAlpha(spcRisk.color(), 88),
                    0L,
                    ellipse(centerX, centerZ, range * scale, range * scale * 0.62D, Math.toRadians(35.0D), 14)
            ));
        }

        // Tornado, hail and outbreak areas use type 3 and are offset ellipses rather than nested
        // rings; each needs its own sub-risk at least SLIGHT.
        if (safe.tornadoSeverity() >= SpcRisk.SLIGHT.severity()) {
            result.add(new ForecastPolygonSnapshot(
                    "Greatest Tornado Risk",
                    "TOR RISK",
                    3,
                    0xF0D32F2F,
                    0L,
                    ellipse(centerX - range * 0.06D, centerZ - range * 0.02D, range * 0.36D, range * 0.21D, Math.toRadians(35.0D), 12)
            ));
        }
        if (safe.hailSeverity() >= SpcRisk.SLIGHT.severity()) {
            result.add(new ForecastPolygonSnapshot(
                    "Greatest 2+ Inch Hail Risk",
                    "HAIL 2+",
                    3,
                    0xF02DBE59,
                    0L,
                    ellipse(centerX + range * 0.08D, centerZ + range * 0.04D, range * 0.42D, range * 0.24D, Math.toRadians(35.0D), 12)
            ));
        }
        if (outbreakPotential(safe, snapshots)) {
            result.add(new ForecastPolygonSnapshot(
                    "Tornado Outbreak Setup",
                    "OUTBREAK",
                    3,
                    0xF0D828FF,
                    0L,
                    ellipse(centerX - range * 0.02D, centerZ - range * 0.01D, range * 0.52D, range * 0.27D, Math.toRadians(35.0D), 14)
            ));
        }
    }

    /**
     * True when any one holds: categorical MODERATE or more with tornado risk ENHANCED or more and
     * at least two tornado-capable storms; categorical HIGH; or three or more observed tornadoes.
     * Waterspout, landspout and dust-devil labels are not counted.
     */
    private static boolean outbreakPotential(ForecastRiskSnapshot risk, List<RadarStormSnapshot> snapshots) {
        ForecastRiskSnapshot safe = risk == null ? ForecastRiskSnapshot.EMPTY : risk;
        int tornadoCapable = 0;
        int tornadoObserved = 0;
        if (snapshots != null) {
            for (RadarStormSnapshot snapshot : snapshots) {
                if (snapshot == null) continue;
                String label = snapshot.label() == null ? "" : snapshot.label().toLowerCase(Locale.ROOT);
                if (isSuppressedForecastReturn(label)) continue;
                // A storm can add to both counters; a confirmed circulation counts as observed and
                // as capable.
                if (snapshot.hasConfirmedCirculation() || label.contains("tornado")) tornadoObserved++;
                if (snapshot.hasConfirmedCirculation()
                        || snapshot.hookEcho()
                        || snapshot.windMph() >= 86.0D
                        || Math.abs(snapshot.rotationMps()) >= 18.0D
                        || label.contains("supercell")) {
                    tornadoCapable++;
                }
            }
        }
        return (safe.categoricalSeverity() >= SpcRisk.MODERATE.severity() && safe.tornadoSeverity() >= SpcRisk.ENHANCED.severity() && tornadoCapable >= 2)
                || safe.categoricalSeverity() >= SpcRisk.HIGH.severity()
                || tornadoObserved >= 3;
    }

    /**
     * Evenly spaced points on an ellipse with the given semi-axes, turned by `rotation` radians
     * about the centre. For 14 points the step is 2π/14, about 25.7 degrees. A count of 0 returns
     * an empty list.
     */
    private static List<ForecastPolygonSnapshot.Point> ellipse(double centerX, double centerZ, double major, double minor, double rotation, int pointCount) {
        ArrayList<ForecastPolygonSnapshot.Point> points = new ArrayList<>(pointCount);
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        for (int i = 0; i < pointCount; i++) {
            double theta = (Math.PI * 2.0D) * i / pointCount;
            double localX = Math.cos(theta) * major;
            double localZ = Math.sin(theta) * minor;
            points.add(new ForecastPolygonSnapshot.Point(
                    centerX + localX * cos - localZ * sin,
                    centerZ + localX * sin + localZ * cos
            ));
        }
        return points;
    }

    /**
     * Clamps alpha to 0..255 and puts it in the top byte over the colour's RGB. Alpha 88 (0x58)
     * turns 0xRRGGBB into 0x58RRGGBB.
     */
    private static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(alpha, 255)) << 24) | (color & 0x00FFFFFF);
    }

    private static String titleForMode(int mode) {
        return switch (mode) {
            case 1 -> "Weather Forecast - Recent Tracks";
            case 2 -> "Weather Forecast - SPC Risk Outlook";
            default -> "Weather Forecast - Classic Scan";
        };
    }

    private static String trackLine(BlockPos pos, ForecastTrackSnapshot track) {
        ForecastTrackSnapshot.Point last = lastPoint(track);
        // Distance from the block centre to the track's last compacted point, or 0 when the track
        // has no points.
        int distance = last == null ? 0 : (int) Math.round(Math.sqrt(Math.pow(last.x() - (pos.getX() + 0.5D), 2.0D) + Math.pow(last.z() - (pos.getZ() + 0.5D), 2.0D)));
        return String.format(Locale.ROOT, "%s: %s, %d blocks, max %.0f mph, %.0f blocks wide",
                track.tornadoId(), track.label().isBlank() ? "Tornado Track" : track.label(), distance, track.maxWindMph(), track.maxWidthBlocks());
    }

    private static ForecastTrackSnapshot.Point lastPoint(ForecastTrackSnapshot track) {
        List<ForecastTrackSnapshot.Point> points = track.points();
        return points == null || points.isEmpty() ? null : points.get(points.size() - 1);
    }

    /**
     * Biome chance at or above 0.45 reads "favorable" and at or above 0.20 "conditional". Both
     * chances are shown multiplied by 100 as percentages.
     */
    private static void sendEnvironmentLine(Player player, WeatherManagerServer manager, BlockPos pos) {
        if (manager == null) {
            player.sendSystemMessage(Component.literal("Environment: Weather2 manager unavailable.").withStyle(ChatFormatting.RED));
            return;
        }
        float biomeChance = manager.getBiomeBasedStormSpawnChanceInArea(pos);
        float randomChance = deadlyRandomChancePerDay();
        String environment = biomeChance >= 0.45F ? "favorable" : biomeChance >= 0.20F ? "conditional" : "quiet";
        player.sendSystemMessage(Component.literal(String.format(
                Locale.ROOT,
                "Environment: %s severe setup, biome %.1f%%, daily roll %.2f%%",
                environment,
                biomeChance * 100.0F,
                randomChance * 100.0F
        )).withStyle(ChatFormatting.GRAY));
    }

    private static void sendLowPressureLine(ServerLevel level, Player player, BlockPos pos) {
        // Shows only the nearest active low-pressure system within the configured display range;
        // nothing is printed when none qualifies.
        LowPressureService.active(level).stream()
                .filter(system -> horizontalDistance(pos, system.x(), system.z()) <= Config.LOW_PRESSURE_MAX_DISPLAY_RANGE_BLOCKS.get())
                .min(Comparator.comparingDouble(system -> horizontalDistance(pos, system.x(), system.z())))
                .ifPresent(system -> player.sendSystemMessage(Component.literal(String.format(
                        Locale.ROOT,
                        "Synoptic: %s %d blocks away, cold/warm fronts, %.0f block circulation",
                        system.label(),
                        Math.round(horizontalDistance(pos, system.x(), system.z())),
                        system.radius()
                )).withStyle(ChatFormatting.RED)));
    }

    private static double horizontalDistance(BlockPos pos, double x, double z) {
        double dx = x - (pos.getX() + 0.5D);
        double dz = z - (pos.getZ() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Game-day length (24000 ticks) divided by the storm roll delay and then by the land-based
     * deadly odds. With a delay of 2000 and odds of 100 that is 24000 / 2000 / 100 = 0.12, shown
     * as "12.00%". The delay is held to at least 1 to avoid dividing by zero, and odds of 0 or
     * less give 0.
     */
    private static float deadlyRandomChancePerDay() {
        int day = 24_000;
        int diceRollRate = Math.max(1, ConfigStorm.Storm_AllTypes_TickRateDelay);
        // The global-rate flag picks between the server-wide and per-player odds settings.
        int odds = ConfigStorm.Server_Storm_Deadly_UseGlobalRate ? ConfigStorm.Server_Storm_Deadly_OddsTo1_Land_Based : ConfigStorm.Player_Storm_Deadly_OddsTo1_Land_Based;
        if (odds <= 0) return 0.0F;
        return (float) day / diceRollRate / odds;
    }

    private static String lineFor(BlockPos pos, RadarStormSnapshot snapshot) {
        // A confirmed circulation takes priority over a hook echo, which matches the priority used
        // for display coordinates.
        String signal = snapshot.hasConfirmedCirculation() ? " confirmed circulation" : snapshot.hookEcho() ? " hook/rotation" : "";
        String stage = snapshot.stageLabel().isBlank() ? "no stage" : snapshot.stageLabel();
        return String.format(Locale.ROOT,
                "%s: %d blocks %s, %s, %.0f dBZ, %.0f mph wind, %.1f m/s rot%s",
                snapshot.label(), Math.round(distance(pos, snapshot)), bearing(pos, snapshot), stage, snapshot.reflectivityDbz(), snapshot.windMph(), Math.abs(snapshot.rotationMps()), signal);
    }

    /**
     * Waterspout, landspout and dust-devil labels are rejected first, before any keyword can
     * accept them. Otherwise a return passes on a rotation flag, a storm-like word in its label,
     * or any numeric threshold. Those thresholds are TSTM severity, 45 mph wind, 8 m/s rotation or
     * 14 dBZ.
     */
    private static boolean isForecastReturn(RadarStormSnapshot snapshot) {
        if (snapshot == null) return false;
        String label = snapshot.label() == null ? "" : snapshot.label().toLowerCase(Locale.ROOT);
        String stage = snapshot.stageLabel() == null ? "" : snapshot.stageLabel().toLowerCase(Locale.ROOT);
        if (isSuppressedForecastReturn(label)) return false;
        if (snapshot.hasConfirmedCirculation()
                || snapshot.hookEcho()
                || snapshot.vortex()
                || label.contains("tornado")
                || label.contains("spout")
                || label.contains("landspout")
                || label.contains("gustnado")
                || label.contains("dust devil")
                || label.contains("squall")
                || label.contains("hurricane")
                || label.contains("cyclone")
                || label.contains("supercell")
                || label.contains("hail")
                || label.contains("severe")
                || label.contains("rain")
                || label.contains("storm")
                || label.contains("thunder")
                || label.contains("cell")) {
            return true;
        }
        if (label.contains("storm") && !stage.isBlank() && !stage.contains("no stage")) return true;
        return snapshot.severity() >= SpcRisk.TSTM.severity()
                || snapshot.windMph() >= 45.0D
                || Math.abs(snapshot.rotationMps()) >= 8.0D
                || snapshot.reflectivityDbz() >= 14.0D;
    }

    private static boolean isSuppressedForecastReturn(String label) {
        return label.contains("waterspout")
                || label.contains("water spout")
                || label.contains("landspout")
                || label.contains("dust devil");
    }

    private static double distance(BlockPos pos, RadarStormSnapshot snapshot) {
        double dx = displayX(snapshot) - (pos.getX() + 0.5D);
        double dz = displayZ(snapshot) - (pos.getZ() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * atan2(dx, -dz) gives 0 degrees toward negative Z (north) and 90 toward positive X (east).
     * Adding 22.5 and dividing by 45 picks an eight-point sector, and `& 7` wraps 8 back to 0. For
     * example, 350 degrees gives floor(372.5 / 45) = 8, which is N, and 100 degrees gives 2, which
     * is E.
     */
    private static String bearing(BlockPos pos, RadarStormSnapshot snapshot) {
        double dx = displayX(snapshot) - (pos.getX() + 0.5D);
        double dz = displayZ(snapshot) - (pos.getZ() + 0.5D);
        double degrees = Mth.wrapDegrees(Math.toDegrees(Math.atan2(dx, -dz)));
        if (degrees < 0.0D) degrees += 360.0D;
        String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return labels[(int) Math.floor((degrees + 22.5D) / 45.0D) & 7];
    }

    /**
     * Positions come from the circulation if confirmed, else the hook echo, else the storm centre.
     * Distance, bearing and polygon start all use this point.
     */
    private static double displayX(RadarStormSnapshot snapshot) {
        return snapshot.hasConfirmedCirculation() ? snapshot.circulationX() : snapshot.hookEcho() ? snapshot.hookX() : snapshot.x();
    }

    private static double displayZ(RadarStormSnapshot snapshot) {
        return snapshot.hasConfirmedCirculation() ? snapshot.circulationZ() : snapshot.hookEcho() ? snapshot.hookZ() : snapshot.z();
    }

    /**
     * MODERATE and HIGH share red; severities with no listed level show gray.
     */
    private static ChatFormatting colorFor(int severity) {
        SpcRisk risk = SpcRisk.fromSeverity(severity);
        return switch (risk) {
            case TSTM -> ChatFormatting.AQUA;
            case MARGINAL -> ChatFormatting.GREEN;
            case SLIGHT -> ChatFormatting.YELLOW;
            case ENHANCED -> ChatFormatting.GOLD;
            case MODERATE, HIGH -> ChatFormatting.RED;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Per-player toggle record used by `modeForUse`; lastUseTick also drives its expiry.
     */
    private record ForecastModeState(BlockPos origin, int mode, long lastUseTick) {}
    /**
     * Live display: where the block is, what range and mode to rebuild with, when to stop, and
     * when it was last sent.
     */
    private record ActiveDisplay(BlockPos origin, int range, int mode, long expiresTick, long lastSyncTick) {}
    /**
     * Frozen corner points plus the key parts and heading used to decide whether a new polygon
     * must replace them.
     */
    private record CachedAlertPolygon(List<ForecastPolygonSnapshot.Point> points, double startX, double startZ, double endX, double endZ,
                                      double directionX, double directionZ, String label, String product, int type, long updatedAt) {
        /**
         * Copies every field and updates only the timestamp, so the cached geometry is never
         * changed by a refresh.
         */
        private CachedAlertPolygon touch(long now) {
            return new CachedAlertPolygon(points, startX, startZ, endX, endZ, directionX, directionZ, label, product, type, now);
        }
    }

    private static boolean isForecastBlock(ServerLevel level, BlockPos pos) {
        // Unloaded positions read as no forecast block without loading the chunk. This also ends a
        // live display whose chunk unloads.
        if (pos == null || !level.isLoaded(pos)) return false;
        net.minecraft.world.level.block.Block block = level.getBlockState(pos).getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // Accepts the block by its registry id or by its class name, so either match is enough.
        return WEATHER_FORECAST_ID.equals(id) || "weather2.block.ForecastBlock".equals(block.getClass().getName());
    }
}
