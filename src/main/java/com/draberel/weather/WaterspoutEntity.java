/*
 * Runs a dust devil that lives only over water. The position constructor caps wind at 110 mph.
 * Each boundary check discards the entity once it leaves water, and otherwise keeps its height
 * between 0 and 180 above terrain. The remaining overrides set its force, inflow, lift and drag
 * factors.
 */
package com.draberel.weather;

import com.draberel.registry.ModContent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WaterspoutEntity extends DustDevilEntity {
    /**
     * Applied only by the position constructor; the registry constructor passes nothing through
     * it.
     */
    public static final float MAX_FAIR_WEATHER_WIND_MPH = 110.0f;

    public WaterspoutEntity(EntityType<? extends WaterspoutEntity> type, Level level) {
        super(type, level);
    }

    public WaterspoutEntity(Level level, Vec3 pos, int lifetimeTicks, float radius, float windMph) {
        super(ModContent.WATERSPOUT_ENTITY.get(), level, pos, lifetimeTicks, radius, Math.min(MAX_FAIR_WEATHER_WIND_MPH, windMph));
    }

    @Override
    protected void clampToBoundary(ServerLevel serverLevel) {
        if (!DynamicStormController.isOverWaterOrOcean(serverLevel, getX(), getZ())) {
            discard();
            return;
        }
        clampYAboveTerrain(serverLevel, 0.0, 180.0);
    }

    @Override
    protected double horizontalForceScale() {
        return 0.0006;
    }

    @Override
    protected double inflowScale() {
        return 0.48;
    }

    @Override
    protected double liftScale() {
        return 0.82;
    }

    @Override
    protected double motionDrag() {
        return 0.9975;
    }
}
