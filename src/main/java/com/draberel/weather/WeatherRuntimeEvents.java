/*
 * Runs the server-side weather hooks. On each server level tick it calls the merge,
 * severe-weather, pressure, front, forecast, track and vehicle/tree compat services in a fixed
 * order. Then, on scan-interval ticks, it sends chat, action-bar and sound alerts to players for
 * storms and addon events. Alert cooldowns are tracked per storm state or addon event through
 * their last-alert tick. The class also awards advancements when a player places a radar or
 * anemometer block, and, when configured, attaches a shelter goal to each villager joining a
 * server level.
 */
package com.draberel.weather;

import com.draberel.Config;
import com.draberel.compat.immersiveaircraft.ImmersiveAircraftStormCompat;
import com.draberel.compat.mts.ImmersiveVehiclesStormCompat;
import com.draberel.compat.treephysics.TreePhysicsStormCompat;
import com.draberel.registry.ModContent;
import com.draberel.survey.TornadoTrackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;
import weather2.weathersystem.storm.WeatherObjectParticleStorm;

public final class WeatherRuntimeEvents {
    /**
     * Maps a long key to the game tick of its last alert; pruneParticleAlertCooldowns drops
     * entries older than four alert cooldowns.
     */
    private static final Map<Long, Long> PARTICLE_ALERT_TICKS = new HashMap<>();

    private WeatherRuntimeEvents() {
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are ignored, so every service below runs only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        TornadoMergeService.flushPendingRemovals(level);
        SupercellMergeService.tick(level);
        SevereWeatherManager.tick(level);
        LowPressureService.tick(level);
        FrontService.tick(level);
        ForecastReadout.tick(level);
        TornadoTrackService.tick(level);
        ImmersiveVehiclesStormCompat.tick(level);
        ImmersiveAircraftStormCompat.tick(level);
        TreePhysicsStormCompat.tick(level);
        // Addon alerts apply the same enabled and scan-interval gate internally, so calling them
        // before the early return below does not change when they fire.
        maybeAlertAddonEvents(level);

        // Storm alerts run only when the game time is a multiple of the scan interval, e.g.
        // interval 20 gives ticks 0, 20, 40; the interval must be nonzero, since a zero divisor
        // throws ArithmeticException.
        if (!Config.ALERTS_ENABLED.get() || level.getGameTime() % Config.PERFORMANCE_STORM_SCAN_INTERVAL_TICKS.get() != 0L) {
            return;
        }
        pruneParticleAlertCooldowns(level.getGameTime());
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        if (manager == null) {
            return;
        }

        // Iterates a copy, so changes to the manager's storm list while alerts are sent do not
        // affect this loop.
        for (WeatherObject object : new ArrayList<>(manager.getStormObjects())) {
            if (object instanceof StormObject storm) {
                maybeAlert(level, storm);
            } else if (object instanceof WeatherObjectParticleStorm particleStorm) {
                maybeAlert(level, particleStorm);
            }
        }
    }

    /**
     * Only player placements count; the block type picks which advancement key is awarded.
     */
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getPlacedBlock().is(ModContent.RADAR_BLOCK.get())) {
            AdvancementAwarder.award(player, "use_radar");
        } else if (event.getPlacedBlock().is(ModContent.ANEMOMETER_BLOCK.get())) {
            AdvancementAwarder.award(player, "use_anemometer");
        }
    }

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client-side joins and a disabled config option both skip attaching the goal.
        if (event.getLevel().isClientSide() || !Config.AI_VILLAGER_TORNADO_SHELTER.get()) {
            return;
        }
        if (event.getEntity() instanceof Villager villager) {
            TornadoShelterGoal.attach(villager);
        }
    }

    private static void maybeAlert(ServerLevel level, StormObject storm) {
        DynamicStormState state = DynamicStormController.stateFor(storm);
        long gameTime = level.getGameTime();
        // A storm that is absorbed or decaying is never alerted; otherwise, with last alert at
        // tick 1000 and a cooldown of 600, the next alert can go out at tick 1600 or later.
        if (state.isAbsorbedOrDecaying() || state.lastAlertTick() + Config.ALERT_COOLDOWN_TICKS.get() > gameTime) {
            return;
        }

        boolean sent = false;
        for (ServerPlayer player : level.players()) {
            AlertService.AlertResult result = AlertService.alertForStorm(storm, player.position());
            if (result.level() != AlertLevel.NONE) {
                sendAlert(player, result);
                sent = true;
            }
            // Each satellite tornado is checked per player independently of the main storm result,
            // so one player can receive several alerts in one scan.
            for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
                Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
                if (player.position().distanceTo(center) <= Config.ALERT_WARNING_RANGE_BLOCKS.get()) {
                    // The projected position is the satellite centre advanced by its motion times
                    // the configured lead ticks.
                    sendAlert(player, new AlertService.AlertResult(
                            AlertLevel.TORNADO_WARNING,
                            "Satellite Tornado",
                            "TOR",
                            "OBSERVED",
                            center,
                            center.add(satellite.motion().scale(Config.ALERT_WARNING_PATH_LEAD_TICKS.get())),
                            satellite.id(),
                            level.getGameTime() + Config.ALERT_COOLDOWN_TICKS.get()
                    ));
                    sent = true;
                }
            }
        }
        // The cooldown starts only if at least one player was alerted, so a storm with nobody in
        // range is checked again at the next scan.
        if (sent) {
            state.setLastAlertTick(gameTime);
        }
    }

    // Particle storms raise no alerts.
    private static void maybeAlert(ServerLevel level, WeatherObjectParticleStorm storm) {
    }

    /**
     * Alerts each active addon event under the same per-event cooldown rule as storms, recording
     * the tick only when some player received an alert.
     */
    private static void maybeAlertAddonEvents(ServerLevel level) {
        if (!Config.ALERTS_ENABLED.get() || level.getGameTime() % (long) Config.PERFORMANCE_STORM_SCAN_INTERVAL_TICKS.get() != 0L) {
            return;
        }
        long gameTime = level.getGameTime();
        for (AddonWeatherEvent event : AddonWeatherEventService.activeEvents(level)) {
            if (event.lastAlertTick() + Config.ALERT_COOLDOWN_TICKS.get() > gameTime) {
                continue;
            }
            boolean sent = false;
            for (ServerPlayer player : level.players()) {
                AlertService.AlertResult result = AlertService.alertForAddonEvent(level, event, player.position());
                if (result.level() != AlertLevel.NONE) {
                    sendAlert(player, result);
                    sent = true;
                }
            }
            if (sent) {
                event.setLastAlertTick(gameTime);
            }
        }
    }

    /**
     * Distances are truncated to whole blocks. Warnings show in red and other levels in gold
     * (chat) or yellow (action bar); the sound cue plays only for levels that activate EAS and
     * when faux sound is enabled, with warnings at a lower pitch.
     */
    private static void sendAlert(ServerPlayer player, AlertService.AlertResult result) {
        int distance = (int) player.position().distanceTo(result.position());
        int leadDistance = (int) player.position().distanceTo(result.projectedPosition());
        player.sendSystemMessage(Component.literal("[Expanded Weather Fictional In-Game Alert] " + result.productCode() + " / "
                        + result.level().label() + ": " + result.label() + " " + result.source()
                        + ", " + distance + " blocks away, projected path " + leadDistance + " blocks away.")
                .withStyle(result.level().isWarning() ? ChatFormatting.RED : ChatFormatting.GOLD));
        player.displayClientMessage(Component.literal(result.level().label() + " - " + distance + " blocks away")
                .withStyle(result.level().isWarning() ? ChatFormatting.RED : ChatFormatting.YELLOW), true);
        if (result.level().activatesEas() && Config.ALERTS_FAUX_SOUND.get()) {
            player.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.8F, result.level().isWarning() ? 0.55F : 0.82F);
            player.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.7F, result.level().isWarning() ? 1.0F : 1.25F);
        }
    }

    private static void pruneParticleAlertCooldowns(long gameTime) {
        // With a cooldown of 600 ticks, entries whose tick is more than 2400 ticks old are
        // removed.
        long maxAge = Config.ALERT_COOLDOWN_TICKS.get() * 4L;
        Iterator<Map.Entry<Long, Long>> iterator = PARTICLE_ALERT_TICKS.entrySet().iterator();
        // Removal goes through the iterator so the map can shrink during the scan.
        while (iterator.hasNext()) {
            if (iterator.next().getValue() + maxAge < gameTime) {
                iterator.remove();
            }
        }
    }
}
