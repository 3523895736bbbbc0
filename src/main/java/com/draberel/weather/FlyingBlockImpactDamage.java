/*
 * Applies debris-impact block damage around dynamic tornado vortices, called for each storm with
 * its state. Every fourth game tick, if damage settings allow it and the storm's maximum wind
 * reaches the wood pickup threshold, it samples random positions near the surface. It does this
 * around the main vortex and around each satellite that has touched down and is not absorbed, then
 * hands each block and its local wind sample to TornadoDamageModel.applyImpact.
 */
package com.draberel.weather;

import com.draberel.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

public final class FlyingBlockImpactDamage {
    private FlyingBlockImpactDamage() {
    }

    public static void tick(ServerLevel level, StormObject storm, DynamicStormState state) {
        if (!Config.DAMAGE_ENABLED.get()
                || !Config.DAMAGE_FLYING_BLOCK_IMPACT_DAMAGE.get()
                || storm == null
                || storm.pos == null
                || !DynamicStormController.isDynamicVortex(storm)
                || state.isAbsorbedOrDecaying()) {
            return;
        }

        if ((level.getGameTime() % 4L) != 0L) {
            return;
        }

        double maxWind = TornadoWindField.maxWindMph(storm);
        if (maxWind < Config.DAMAGE_WOOD_PICKUP_MPH.get()) {
            return;
        }

        // Half the per-storm limit, capped at 12: a limit of 30 gives 12, a limit of 10 gives 5,
        // and a limit of 1 gives 0 and stops.
        int budget = Math.max(0, Math.min(Config.DAMAGE_MAX_BLOCKS_PER_STORM_PER_TICK.get() / 2, 12));
        if (budget <= 0) {
            return;
        }

        // The main vortex covers at least 12 blocks; each satellite gets half the budget, at least
        // 1, and a radius of at least 8.
        damageImpactsNear(level, storm, storm.pos, Math.max(12.0D, DynamicStormController.baseRadiusForWind(storm) * 1.15D), budget);
        for (DynamicStormState.TornadoCirculationState satellite : state.satelliteTornadoes()) {
            if (!satellite.absorbed() && satellite.touchedDown()) {
                Vec3 center = DynamicStormController.satelliteCenter(storm, satellite, storm.pos.y);
                damageImpactsNear(level, storm, center, Math.max(8.0D, DynamicStormController.satelliteRadius(storm, satellite) * 1.2D), Math.max(1, budget / 2));
            }
        }
    }

    /**
     * Makes up to six attempts per budget unit and stops once budget blocks have changed. Samples
     * are spread evenly over a disk of 1.85 times the radius.
     */
    private static void damageImpactsNear(ServerLevel level, StormObject storm, Vec3 center, double radius, int budget) {
        int changed = 0;
        int attempts = budget * 6;
        for (int i = 0; i < attempts && changed < budget; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            double distance = Math.sqrt(level.random.nextDouble()) * radius * 1.85D;
            BlockPos horizontal = BlockPos.containing(center.x + Math.cos(angle) * distance, center.y, center.z + Math.sin(angle) * distance);
            if (!level.isLoaded(horizontal)) {
                continue;
            }
            BlockPos surface = BlockGrabSafety.safeSurface(level, horizontal, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            if (surface == null) {
                continue;
            }
            // A shift of -2 to +2 lets impacts hit blocks at, below or above the surface.
            BlockPos pos = surface.offset(0, level.random.nextInt(5) - 2, 0);
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockGrabSafety.BlockSample block = BlockGrabSafety.sample(level, pos, null);
            TornadoWindField.WindSample sample = TornadoWindField.sample(storm, level, Vec3.atCenterOf(pos));
            if (TornadoDamageModel.applyImpact(level, storm, pos, block, sample)) {
                changed++;
            }
        }
    }
}
