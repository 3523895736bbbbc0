// Stand-in for Minecraft's FallingBlockEntity: a block lifted out of the world that flies by its motion under
// gravity and is placed back where it lands (or dropped when it cannot be placed).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public boolean dropItem = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(Vec3.ZERO);
        setOldPosAndRot();
    }

    /** Replaces the block at pos with air and spawns a falling copy of the state there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, state);
        // The cell always becomes air here, while Minecraft leaves a waterlogged block's water
        // behind.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    public void tick() {
        super.tick();
        if (blockState.isAir()) {
            discard();
            return;
        }
        time++;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0D, -0.04D, 0.0D));
        move(MoverType.SELF, getDeltaMovement());
        if (level().isClientSide()) return;
        BlockPos pos = blockPosition();
        if (onGround()) {
            // Only an air cell takes the block, and a failed placement drops nothing despite
            // dropItem, whereas Minecraft also places into replaceable blocks and drops an item.
            if (level().getBlockState(pos).isAir()) {
                level().setBlock(pos, blockState, Block.UPDATE_ALL);
            }
            discard();
            return;
        }
        if ((time > 100 && (pos.getY() <= level().getMinBuildHeight() || pos.getY() > level().getMaxBuildHeight())) || time > 600) {
            discard();
            return;
        }
        setDeltaMovement(getDeltaMovement().scale(0.98D));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // Only Time is read, so a loaded entity keeps the sand default, while Minecraft also
        // restores the block state.
        time = compound.getInt("Time");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        compound.putInt("Time", time);
    }
}
