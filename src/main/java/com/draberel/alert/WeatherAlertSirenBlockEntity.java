/*
 * Server-ticked state behind a weather alert siren block. Every 20 game ticks, tick asks
 * AlertService for the highest alert at the block centre, filtered by mode. It stores that alert
 * and converts its level into a redstone power level. Neighbours are notified only when that power
 * changes. Alerts whose level activates EAS can also play a pitched pling and bell pair, no more
 * often than a third of the configured cooldown. Mode, power, last tone tick and current alert are
 * saved to and restored from NBT.
 */
package com.draberel.alert;

import com.draberel.Config;
import com.draberel.registry.ModContent;
import com.draberel.weather.AlertLevel;
import com.draberel.weather.AlertService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class WeatherAlertSirenBlockEntity extends BlockEntity {
    // 0 = all alerts, 1 = warnings only, 2 = muted
    private int mode;
    /**
     * Redstone strength derived from the current alert level; it changes only through setAlert.
     */
    private int power;
    /**
     * Starts far in the past so the first qualifying alert sounds at once. For example, at game
     * time 0 with a 600-tick cooldown, -1,000,000 + 200 <= 0.
     */
    private long lastToneTick = -1_000_000L;
    /**
     * Long.MIN_VALUE marks "no alert source". loadAdditional restores it when the key is absent.
     */
    private long currentAlertId = Long.MIN_VALUE;
    private long currentAlertExpiresAt;
    private AlertLevel alertLevel = AlertLevel.NONE;

    public WeatherAlertSirenBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModContent.WEATHER_ALERT_SIREN_BLOCK_ENTITY.get(), pos, blockState);
    }

    public int getPower() {
        return power;
    }

    public void cycleMode() {
        // Steps 0 to 1 to 2 and back to 0. setChanged makes the new mode persist.
        mode = (mode + 1) % 3;
        setChanged();
    }

    public String modeLabel() {
        return switch (mode) {
            case 1 -> "Warnings Only";
            case 2 -> "Muted";
            default -> "All Alerts";
        };
    }

    public static void tick(Level level, BlockPos pos, BlockState state, WeatherAlertSirenBlockEntity siren) {
        // Skips the client, disabled alerts and 19 of every 20 ticks, so the alert lookup runs
        // about once a second.
        if (level.isClientSide() || !Config.ALERTS_ENABLED.get() || level.getGameTime() % 20L != 0L) {
            return;
        }
        // Muted mode drops power to NONE's level without querying alerts. The AlertLevel overload
        // leaves the stored alert id and expiry untouched.
        if (siren.mode == 2) {
            siren.setAlert(level, state, AlertLevel.NONE);
            return;
        }

        ServerLevel serverLevel = (ServerLevel) level;
        // Only mode 1 passes true as the filtering flag to the alert query.
        AlertService.AlertResult alert = AlertService.highestAlert(serverLevel, Vec3.atCenterOf(pos), siren.mode == 1);
        siren.setAlert(level, state, alert);
        // Tones need an EAS-level alert, the faux sound option, and a third of the cooldown
        // elapsed since the last tone.
        if (alert.level().activatesEas()
                && Config.ALERTS_FAUX_SOUND.get()
                && siren.lastToneTick + Config.ALERT_COOLDOWN_TICKS.get() / 3L <= level.getGameTime()) {
            siren.lastToneTick = level.getGameTime();
            // Pitch depends on the alert: 0.48 for a tornado emergency, 0.74 for a severe storm
            // warning, 0.55 otherwise. The bell plays 0.45 higher, e.g. 0.93 for an emergency.
            float pitch = alert.level() == AlertLevel.TORNADO_EMERGENCY ? 0.48F
                    : alert.level() == AlertLevel.SEVERE_STORM_WARNING ? 0.74F : 0.55F;
            serverLevel.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 1.0F, pitch);
            serverLevel.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.8F, pitch + 0.45F);
        }
    }

    private void setAlert(Level level, BlockState state, AlertService.AlertResult alert) {
        // Records the alert's source id and expiry, then delegates the power logic to the
        // level-only overload.
        this.currentAlertId = alert.sourceId();
        this.currentAlertExpiresAt = alert.expiresAt();
        this.setAlert(level, state, alert.level());
    }

    private void setAlert(Level level, BlockState state, AlertLevel alert) {
        int newPower = alert.redstonePower();
        this.alertLevel = alert;
        // Only a power change marks the block dirty and notifies neighbours, so a steady alert
        // causes no block update each second. alertLevel alone is updated without setChanged.
        if (newPower != this.power) {
            this.power = newPower;
            setChanged();
            level.updateNeighborsAt(worldPosition, state.getBlock());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Mode", mode);
        tag.putInt("Power", power);
        tag.putLong("LastToneTick", lastToneTick);
        tag.putLong("CurrentAlertId", currentAlertId);
        tag.putLong("CurrentAlertExpiresAt", currentAlertExpiresAt);
        tag.putString("AlertLevel", alertLevel.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        mode = tag.getInt("Mode");
        power = tag.getInt("Power");
        lastToneTick = tag.getLong("LastToneTick");
        // A tag without this key gets the no-alert sentinel rather than 0.
        currentAlertId = tag.contains("CurrentAlertId") ? tag.getLong("CurrentAlertId") : Long.MIN_VALUE;
        currentAlertExpiresAt = tag.getLong("CurrentAlertExpiresAt");
        try {
            // A missing or unknown name makes valueOf throw IllegalArgumentException, so the level
            // falls back to NONE.
            alertLevel = AlertLevel.valueOf(tag.getString("AlertLevel"));
        } catch (IllegalArgumentException ignored) {
            alertLevel = AlertLevel.NONE;
        }
    }
}
