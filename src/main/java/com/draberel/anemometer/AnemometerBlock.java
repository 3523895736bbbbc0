/*
 * Supplies the anemometer's block entity, the ticker that drives it and a redstone output taken
 * from its power. Measuring the wind is the entity's own work; the block only links it into the
 * world's ticking and signal queries.
 */
package com.draberel.anemometer;

import com.draberel.registry.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AnemometerBlock extends Block implements EntityBlock {
    public AnemometerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnemometerBlockEntity(pos, state);
    }

    /**
     * Ticks on both sides: the client-side cup angle feeds the anemometer renderer.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no side check, so client and server both get the ticker. Only a type other than
        // the registered anemometer type is refused.
        return type != ModContent.ANEMOMETER_BLOCK_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<AnemometerBlockEntity>) AnemometerBlockEntity::tick;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Tests expect this to be the measured wind in mph over 20, rounded. For example, 110 mph
        // gives 5.5, which rounds to 6. The facing direction plays no part, and with no anemometer
        // entity the output is 0.
        return level.getBlockEntity(pos) instanceof AnemometerBlockEntity anemometer ? anemometer.getPower() : 0;
    }
}
