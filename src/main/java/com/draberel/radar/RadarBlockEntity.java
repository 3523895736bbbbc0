/*
 * Turns a placed radar into a periodic storm scanner. On each update interval the server tick
 * scans the area and awards a tornado detection advancement to nearby players when a tornado-like
 * storm shows up. It then sets a redstone power level from the results and sends the snapshot to
 * players within the selected range. The power level, mode and range index are all saved.
 */
package com.draberel.radar;

import com.draberel.Config;
import com.draberel.network.NetworkSafety;
import com.draberel.network.RadarSnapshotPayload;
import com.draberel.registry.ModContent;
import com.draberel.weather.AdvancementAwarder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RadarBlockEntity extends BlockEntity {
    private static final int[] RANGE_OPTIONS = new int[]{512, 1024, 2048, 4096};
    private int power;
    private int rangeIndex = 1;
    private int mode;

    public RadarBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModContent.RADAR_BLOCK_ENTITY.get(), pos, blockState);
    }

    public int getPower() {
        return power;
    }

    public int getRange() {
        // floorMod keeps any saved index in bounds, so 5 reads as 1024 and -1 reads as 4096.
        return RANGE_OPTIONS[Math.floorMod(rangeIndex, RANGE_OPTIONS.length)];
    }

    public int getMode() {
        return mode;
    }

    public String getModeLabel() {
        return switch (mode) {
            case 1 -> "Velocity";
            case 2 -> "SPC Risk";
            // Any mode other than 1 or 2, including an out-of-range saved one, shows as
            // reflectivity.
            default -> "Reflectivity";
        };
    }

    public void cycleMode() {
        mode = (mode + 1) % 3;
        // The range steps up each time the mode wraps back to the first one
        if (mode == 0) {
            // From 4096 the index wraps back to 512, so twelve calls return to the starting mode
            // and range.
            rangeIndex = (rangeIndex + 1) % RANGE_OPTIONS.length;
        }
        setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RadarBlockEntity entity) {
        // Because game time is taken modulo the interval, a scan runs only on ticks that are
        // multiples of it, for example every 20th tick for an interval of 20.
        if (level.isClientSide() || !Config.RADAR_ENABLED.get() || level.getGameTime() % Config.RADAR_UPDATE_INTERVAL_TICKS.get() != 0L) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        // The scan uses the smaller of the configured and selected ranges, so 1500 configured with
        // 2048 selected scans 1500 blocks.
        List<RadarStormSnapshot> snapshots = RadarService.buildSnapshot(serverLevel, pos, Math.min(Config.RADAR_RANGE_BLOCKS.get(), entity.getRange()));
        if (snapshots.stream().anyMatch(s -> s.hookEcho() || s.label().contains("Tornado") || s.label().contains("Waterspout") || s.label().contains("Landspout"))) {
            for (ServerPlayer player : serverLevel.players()) {
                if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 64 * 64) {
                    AdvancementAwarder.award(player, "detect_tornado");
                }
            }
        }
        int newPower = RadarService.powerFor(snapshots);
        // Neighbours are notified only when the level changes, so redstone reacts without an
        // update on every scan.
        if (newPower != entity.power) {
            entity.power = newPower;
            entity.setChanged();
            level.updateNeighborsAt(pos, state.getBlock());
        }
        NetworkSafety.sendToPlayersNear(serverLevel, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, entity.getRange(),
                new RadarSnapshotPayload(pos, snapshots));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Power", power);
        tag.putInt("RangeIndex", rangeIndex);
        tag.putInt("Mode", mode);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getInt yields 0 for an absent key, so data without RangeIndex loads at 512 rather than
        // the 1024 that index 1 gives a new radar.
        power = tag.getInt("Power");
        rangeIndex = tag.getInt("RangeIndex");
        mode = tag.getInt("Mode");
    }
}
