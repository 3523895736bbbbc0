/*
 * Keeps the latest storm-risk outlook for the area around a block and turns the risk of the
 * selected mode into a redstone power value. On the server, tick recomputes the outlook at a
 * configured interval through SpcOutlookService, apply stores it and reports whether anything
 * changed, refreshPower updates the power and notifies neighbours, and sync pushes the saved
 * fields to clients only when data or power moved. cycleMode steps through four modes, and the
 * same field set is written both to disk and to client update packets.
 */
package com.draberel.spc;

import com.draberel.Config;
import com.draberel.registry.ModContent;
import com.draberel.weather.SpcOutlookService;
import com.draberel.weather.SpcRisk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SpcRiskBlockEntity extends BlockEntity {
    /**
     * Only 0 to 3 have meaning: 1 tornado, 2 wind, 3 hail, and any other value falls back to
     * categorical.
     */
    private int mode;
    /**
     * Cached copy of the current risk's redstonePower, so neighbours are notified only when it
     * actually changes.
     */
    private int power;
    private SpcRisk categorical = SpcRisk.NONE;
    private SpcRisk tornado = SpcRisk.NONE;
    private SpcRisk wind = SpcRisk.NONE;
    private SpcRisk hail = SpcRisk.NONE;
    /**
     * Defaults to None, the same fallback loadAdditional uses when the key is missing.
     */
    private String hazard = "None";
    private int stormCount;
    private int severeCount;
    private double maxWindMph;

    public SpcRiskBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModContent.SPC_RISK_BLOCK_ENTITY.get(), pos, blockState);
    }

    public int getPower() {
        return power;
    }

    public int getMode() {
        return mode;
    }

    public String getModeLabel() {
        return switch (mode) {
            case 1 -> "Tornado";
            case 2 -> "Wind";
            case 3 -> "Hail";
            default -> "Categorical";
        };
    }

    public SpcRisk currentRisk() {
        return switch (mode) {
            case 1 -> tornado;
            case 2 -> wind;
            case 3 -> hail;
            default -> categorical;
        };
    }

    public SpcRisk categoricalRisk() {
        return categorical;
    }

    public SpcRisk tornadoRisk() {
        return tornado;
    }

    public SpcRisk windRisk() {
        return wind;
    }

    public SpcRisk hailRisk() {
        return hail;
    }

    public String hazard() {
        return hazard;
    }

    public int stormCount() {
        return stormCount;
    }

    public int severeCount() {
        return severeCount;
    }

    public double maxWindMph() {
        return maxWindMph;
    }

    public void cycleMode(Level level, BlockState state) {
        // Wraps 3 back to 0; an out-of-range loaded value such as 7 also becomes 0.
        mode = (mode + 1) % 4;
        // Power is refreshed first so the synced state carries it; sync runs even when power is
        // unchanged so the new mode still reaches clients.
        refreshPower(level, state);
        sync(level, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SpcRiskBlockEntity entity) {
        // Clients never compute outlooks; they receive the results through sync.
        if (level.isClientSide() || !Config.RADAR_ENABLED.get()) {
            return;
        }
        // With an interval of 20, game time 40 runs and 41 returns early, so every such block
        // updates on the same ticks.
        if (level.getGameTime() % Config.RADAR_UPDATE_INTERVAL_TICKS.get() != 0L) {
            return;
        }

        SpcOutlookService.Outlook outlook = SpcOutlookService.compute((ServerLevel) level, Vec3.atCenterOf(pos), Config.RADAR_RANGE_BLOCKS.get());
        boolean changed = entity.apply(outlook);
        // Saved before refreshPower so that a power change on its own also triggers a sync.
        int oldPower = entity.power;
        entity.refreshPower(level, state);
        if (changed || oldPower != entity.power) {
            entity.sync(level, state);
        }
    }

    private boolean apply(SpcOutlookService.Outlook outlook) {
        // Compared before the fields are overwritten below; a wind shift of 0.05 mph or less does
        // not count as a change by itself, though the new value is still stored.
        boolean changed = categorical != outlook.categorical()
                || tornado != outlook.tornado()
                || wind != outlook.wind()
                || hail != outlook.hail()
                || !hazard.equals(outlook.hazard())
                || stormCount != outlook.stormCount()
                || severeCount != outlook.severeCount()
                || Math.abs(maxWindMph - outlook.maxWindMph()) > 0.05;
        categorical = outlook.categorical();
        tornado = outlook.tornado();
        wind = outlook.wind();
        hail = outlook.hail();
        hazard = outlook.hazard();
        stormCount = outlook.stormCount();
        severeCount = outlook.severeCount();
        maxWindMph = outlook.maxWindMph();
        return changed;
    }

    private void refreshPower(Level level, BlockState state) {
        int newPower = currentRisk().redstonePower();
        if (newPower != power) {
            power = newPower;
            // Neighbours re-read this block's signal only after this call, so power must be
            // assigned first.
            level.updateNeighborsAt(worldPosition, state.getBlock());
        }
    }

    private void sync(Level level, BlockState state) {
        // setChanged marks the chunk for saving, and sendBlockUpdated with UPDATE_ALL makes the
        // server send the update packet to clients watching this position.
        setChanged();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Mode", mode);
        tag.putInt("Power", power);
        // Risks are stored by enum name and read back through readRisk.
        tag.putString("Categorical", categorical.name());
        tag.putString("Tornado", tornado.name());
        tag.putString("Wind", wind.name());
        tag.putString("Hail", hail.name());
        tag.putString("Hazard", hazard);
        tag.putInt("StormCount", stormCount);
        tag.putInt("SevereCount", severeCount);
        tag.putDouble("MaxWindMph", maxWindMph);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        mode = tag.getInt("Mode");
        // Power comes back as saved rather than recomputed, so it holds until the next interval
        // tick or mode change.
        power = tag.getInt("Power");
        categorical = readRisk(tag, "Categorical");
        tornado = readRisk(tag, "Tornado");
        wind = readRisk(tag, "Wind");
        hail = readRisk(tag, "Hail");
        hazard = tag.contains("Hazard") ? tag.getString("Hazard") : "None";
        stormCount = tag.getInt("StormCount");
        severeCount = tag.getInt("SevereCount");
        maxWindMph = tag.getDouble("MaxWindMph");
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reuses the full save data, so clients see every field the server stores.
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * Missing keys and names that match no SpcRisk constant both read as NONE instead of throwing.
     */
    private static SpcRisk readRisk(CompoundTag tag, String key) {
        if (!tag.contains(key)) {
            return SpcRisk.NONE;
        }
        try {
            return SpcRisk.valueOf(tag.getString(key));
        } catch (IllegalArgumentException ignored) {
            return SpcRisk.NONE;
        }
    }
}
