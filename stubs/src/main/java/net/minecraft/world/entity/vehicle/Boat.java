// Stand-in for Minecraft's Boat: an entity that moves by its motion with gravity and drag.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public Boat(Level level, double x, double y, double z) {
        this(EntityType.BOAT, level);
        setPos(x, y, z);
        setOldPosAndRot();
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 m = getDeltaMovement();
        // Gravity always applies here, with no water check or buoyancy as in Minecraft's boat.
        if (!isNoGravity()) m = m.add(0.0D, -0.04D, 0.0D);
        setDeltaMovement(m);
        move(MoverType.SELF, m);
        m = getDeltaMovement();
        setDeltaMovement(m.x * 0.9D, m.y * 0.98D, m.z * 0.9D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
    }
}
