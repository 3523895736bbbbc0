/*
 * Supplies the radar's block entity, ticks it on the server alone, and lets a player's use either
 * change the radar or look at it. The world-panel config flag chooses the path. With the flag on,
 * the entity's mode is cycled and the server reports mode and range. With it off, the server
 * builds a storm snapshot for a clamped range and sends it to the player. It then opens a menu
 * whose factory and extra data both carry the radar's position. The entity's power is also the
 * block's redstone output.
 */
package com.draberel.radar;

import com.draberel.Config;
import com.draberel.network.NetworkSafety;
import com.draberel.network.RadarSnapshotPayload;
import com.draberel.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class RadarBlock extends Block implements EntityBlock {
    public RadarBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadarBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The scan runs on the server only.
        return level.isClientSide() || type != ModContent.RADAR_BLOCK_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<RadarBlockEntity>) RadarBlockEntity::tick;
    }

    /**
     * With the world panel on, a use cycles the mode on both sides, so the client's panel shows the
     * same mode; with it off, the server sends a snapshot and opens the radar screen.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // A missing or foreign block entity gives PASS, so the use is left to other handling and
        // neither path runs.
        if (!(level.getBlockEntity(pos) instanceof RadarBlockEntity radar)) {
            return InteractionResult.PASS;
        }
        if (!Config.RADAR_WORLD_PANEL_ENABLED.get()) {
            // Only the server side with a server player builds and sends anything; the client
            // falls through to the same success result.
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                // The position is copied once because both the payload and the menu factory lambda
                // keep it past this call.
                BlockPos origin = pos.immutable();
                // The scan range is the smaller of the global cap and the radar's own setting.
                // With a cap of 1000 and a radar range of 500, the snapshot covers 500 blocks.
                int range = Math.min(Config.RADAR_RANGE_BLOCKS.get(), radar.getRange());
                NetworkSafety.sendToPlayer(serverPlayer, new RadarSnapshotPayload(origin, RadarService.buildSnapshot(serverLevel, origin, range)));
                // The buffer writer puts the same position into the menu's opening data that the
                // server-side RadarMenu receives.
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, openedPlayer) -> new RadarMenu(containerId, inventory, origin),
                        Component.translatable("block.expandedweather2dynamics.radar_block")
                ), buf -> buf.writeBlockPos(origin));
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        radar.cycleMode();
        // The mode changed on both sides above, but the message goes out from the server only, and
        // it reads the mode just set.
        if (!level.isClientSide()) {
            player.displayClientMessage(Component.literal("Radar mode: " + radar.getModeLabel() + " | range " + radar.getRange() + " blocks"), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The facing direction plays no part in the signal. Without a radar entity the output is
        // 0.
        return level.getBlockEntity(pos) instanceof RadarBlockEntity radar ? radar.getPower() : 0;
    }
}
