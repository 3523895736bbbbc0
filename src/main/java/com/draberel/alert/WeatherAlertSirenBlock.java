/*
 * Supplies the siren's block entity and routes everything to it. The server alone ticks that
 * entity. A player's use cycles the entity's mode on the server and echoes the new label to the
 * action bar. The block's redstone output is whatever power the entity currently holds.
 */
package com.draberel.alert;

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

public class WeatherAlertSirenBlock extends Block implements EntityBlock {
    public WeatherAlertSirenBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WeatherAlertSirenBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null means no ticking, so the client and any block entity type other than the registered
        // siren type get none. The double cast only re-types the method reference into the generic
        // ticker this signature returns.
        return level.isClientSide() || type != ModContent.WEATHER_ALERT_SIREN_BLOCK_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<WeatherAlertSirenBlockEntity>) WeatherAlertSirenBlockEntity::tick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The pattern match skips the work when no siren entity is at the position, so nothing is
        // cycled or reported then.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof WeatherAlertSirenBlockEntity siren) {
            siren.cycleMode();
            player.displayClientMessage(Component.literal("Siren mode: " + siren.modeLabel()), true);
        }
        // On the client this is SUCCESS, which swings the arm. On the server it is CONSUME, so the
        // use counts as handled on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction is ignored, so every neighbour reads the same strength. Without a siren
        // entity the output is 0.
        return level.getBlockEntity(pos) instanceof WeatherAlertSirenBlockEntity siren ? siren.getPower() : 0;
    }
}
