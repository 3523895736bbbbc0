/*
 * Spins a cup rotor each tick from the strongest wind sampled at the block centre, and on the
 * server every 10 game ticks turns that wind into a redstone level and awards nearby players once
 * the wind reaches 95 mph. The static tick hands off to the instance tick, which calls sampleWind.
 * sampleWind starts from the addon weather sample, then checks each nearby weather2 storm with the
 * tornado and supercell samplers and keeps the fastest. The renderer reads angle and anglePrev
 * through getRenderAngle. Wind, power and angle are saved with the block.
 */
package com.draberel.anemometer;

import com.draberel.Config;
import com.draberel.registry.ModContent;
import com.draberel.weather.AddonWeatherEventService;
import com.draberel.weather.AdvancementAwarder;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.SupercellStructureService;
import com.draberel.weather.TornadoWindField;
import com.draberel.weather.TornadoWindField.WindSample;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import weather2.ServerTickHandler;
import weather2.weathersystem.WeatherManagerServer;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public class AnemometerBlockEntity extends BlockEntity {
    private float angle;
    private float anglePrev;
    private float rotationalVelocity;
    private double windMph;
    private int power;

    public AnemometerBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.ANEMOMETER_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AnemometerBlockEntity blockEntity) {
        blockEntity.tick(level, pos, state);
    }

    private void tick(Level level, BlockPos pos, BlockState state) {
        // Copied before the config check, so a disabled anemometer ends up with equal angles and
        // renders still instead of replaying its last step.
        anglePrev = angle;
        if (!Config.ANEMOMETER_ENABLED.get()) {
            return;
        }

        WindSample sample = sampleWind(level, pos);
        windMph = sample.speedMph();
        // Velocity keeps 94% of itself and gains 0.055 degrees per mph, so it settles near 0.917 ×
        // mph: 40 mph settles at about 36.7 degrees per tick, and 60 mph reaches the 55 cap.
        rotationalVelocity = Math.min(55.0F, rotationalVelocity * 0.94F + (float) windMph * 0.055F);
        angle += rotationalVelocity;
        // Both angles are wrapped together so their difference, which the renderer interpolates,
        // stays equal to the last step.
        if (angle >= 360.0F) {
            angle -= 360.0F;
            anglePrev -= 360.0F;
        }

        // Power and advancements only change on the server, and only on every 10th game tick.
        if (!level.isClientSide() && level.getGameTime() % 10L == 0L) {
            int newPower = sample.redstonePower();
            // Neighbours are updated only when the level changes, so a steady wind causes no block
            // updates.
            if (newPower != power) {
                power = newPower;
                setChanged();
                level.updateNeighborsAt(pos, state.getBlock());
            }

            if (windMph >= 95.0 && level instanceof ServerLevel serverLevel) {
                for (var player : serverLevel.players()) {
                    // 64 is 8 blocks squared.
                    if (player.distanceToSqr(Vec3.atCenterOf(pos)) < 64.0) {
                        AdvancementAwarder.award(player, "use_anemometer");
                    }
                }
            }
        }
    }

    public int getPower() {
        return power;
    }

    public double getWindMph() {
        return windMph;
    }

    public float getRenderAngle(float partialTicks) {
        return anglePrev + (angle - anglePrev) * partialTicks;
    }

    private WindSample sampleWind(Level level, BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        WindSample strongest = AddonWeatherEventService.sampleWind(level, center);
        WeatherManagerServer manager = ServerTickHandler.getWeatherManagerFor(level);
        // Without a weather2 manager for this level, only the addon sample counts.
        if (manager == null) {
            return strongest;
        }
        for (WeatherObject weather : manager.getStormObjects()) {
            if (!(weather instanceof StormObject storm)) {
                continue;
            }
            // Storms with no position, storms more than 512 blocks away and absorbed or decaying
            // storms are ignored.
            if (storm.pos == null || storm.pos.distanceTo(center) > 512.0 || DynamicStormController.isAbsorbedOrDecaying(storm)) {
                continue;
            }
            WindSample sample = TornadoWindField.sample(storm, level, center);
            if (sample.speedMph() > strongest.speedMph()) {
                strongest = sample;
            }
            WindSample supercellSample = SupercellStructureService.sampleWind(storm, level, center);
            if (supercellSample.speedMph() > strongest.speedMph()) {
                strongest = supercellSample;
            }
        }
        return strongest;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("WindMph", windMph);
        tag.putInt("Power", power);
        tag.putFloat("Angle", angle);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        windMph = tag.getDouble("WindMph");
        power = tag.getInt("Power");
        angle = tag.getFloat("Angle");
        // Matching anglePrev keeps the first rendered frame from sweeping in from a zero angle.
        anglePrev = angle;
    }
}
