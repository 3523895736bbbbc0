/*
 * Defines a dust-devil variant that is discarded as soon as it is over water or ocean and is
 * otherwise kept between offsets 0 and 200 above the terrain. Its overrides set the base entity's
 * tuning: a stronger horizontal force than LandspoutEntity (0.00175 versus 0.00062), and its own
 * suction ranges, entity force, drag and minimum horizontal motion. Unlike LandspoutEntity, it
 * does not cap the wind speed passed to its constructor.
 */
package com.draberel.weather;

import com.draberel.registry.ModContent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GustnadoEntity extends DustDevilEntity {
    public GustnadoEntity(EntityType<? extends GustnadoEntity> type, Level level) {
        super(type, level);
    }

    public GustnadoEntity(Level level, Vec3 position, int lifeTicks, float radius, float maxWindMph) {
        // Passes the registered gustnado type, so this constructor is for spawning from code
        // rather than from the registry.
        super(ModContent.GUSTNADO_ENTITY.get(), level, position, lifeTicks, radius, maxWindMph);
    }

    @Override
    protected void clampToBoundary(ServerLevel serverLevel) {
        // Returns right after discarding, so a removed entity is never repositioned.
        if (DynamicStormController.isOverWaterOrOcean(serverLevel, this.getX(), this.getZ())) {
            discard();
            return;
        }
        clampYAboveTerrain(serverLevel, 0.0, 200.0);
    }

    @Override
    protected double horizontalForceScale() {
        return 0.00175;
    }

    @Override
    protected double inflowScale() {
        return 0.38;
    }

    @Override
    protected double liftScale() {
        return 0.74;
    }

    @Override
    protected double suctionRangeMultiplier() {
        return 6.4;
    }

    @Override
    protected double verticalSuctionRange() {
        return 9.0;
    }

    @Override
    protected double entityForceMultiplier() {
        return 3.0;
    }

    @Override
    protected double motionDrag() {
        return 0.992;
    }

    @Override
    protected double minimumHorizontalMotion() {
        return 0.03;
    }
}
