/*
 * Defines a dust-devil variant whose wind speed is capped at 135 mph when created in code. Like
 * GustnadoEntity, it is discarded over water or ocean, but it is clamped with offsets 5.5 and 180
 * above the terrain. It uses a weaker horizontal force, slightly more inflow and slightly less
 * drag per step than the gustnado, and leaves the other tuning to the base class.
 */
package com.draberel.weather;

import com.draberel.registry.ModContent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LandspoutEntity extends DustDevilEntity {
    /**
     * The cap is applied only by the positional constructor, not by the type-and-level
     * constructor.
     */
    public static final float MAX_EF2_WIND_MPH = 135.0F;

    public LandspoutEntity(EntityType<? extends LandspoutEntity> type, Level level) {
        super(type, level);
    }

    public LandspoutEntity(Level level, Vec3 position, int lifeTicks, float radius, float maxWindMph) {
        // For example, a request of 160 mph becomes 135, while 90 passes through unchanged.
        super(ModContent.LANDSPOUT_ENTITY.get(), level, position, lifeTicks, radius, Math.min(MAX_EF2_WIND_MPH, maxWindMph));
    }

    @Override
    protected void clampToBoundary(net.minecraft.server.level.ServerLevel serverLevel) {
        if (DynamicStormController.isOverWaterOrOcean(serverLevel, this.getX(), this.getZ())) {
            discard();
            return;
        }
        clampYAboveTerrain(serverLevel, 5.5, 180.0);
    }

    @Override
    protected double horizontalForceScale() {
        return 0.00062;
    }

    @Override
    protected double inflowScale() {
        return 0.42;
    }

    @Override
    protected double liftScale() {
        return 0.72;
    }

    @Override
    protected double motionDrag() {
        return 0.996;
    }
}
