/*
 * Supplies the SPC risk block's entity, ticks it on the server only, and turns a player's use into
 * a mode change. It also outputs the entity's power as a redstone signal. The block holds no state
 * of its own; everything it shows or outputs is read from the entity at the same position.
 */
package com.draberel.spc;

import com.draberel.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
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

public class SpcRiskBlock extends Block implements EntityBlock {
    public SpcRiskBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpcRiskBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null disables ticking on the client and for any block entity type other than the
        // registered SPC risk type.
        return level.isClientSide() || type != ModContent.SPC_RISK_BLOCK_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<SpcRiskBlockEntity>) SpcRiskBlockEntity::tick;
    }

    /**
     * The server cycles the mode; the block entity refreshes its power and syncs the panel to
     * clients itself.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // On the client nothing happens here, yet the result below still reports success so the
        // hand swings.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SpcRiskBlockEntity spc) {
            // The level and block state are passed in so the entity can update itself as part of
            // the mode change.
            spc.cycleMode(level, state);
            // The label is read after the cycle, so the message names the new mode.
            player.displayClientMessage(Component.literal("SPC mode: " + spc.getModeLabel()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Every side reads the same strength. If the block entity is missing or of another type,
        // the output is 0.
        return level.getBlockEntity(pos) instanceof SpcRiskBlockEntity spc ? spc.getPower() : 0;
    }
}
