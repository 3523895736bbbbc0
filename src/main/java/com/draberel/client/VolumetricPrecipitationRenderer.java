/*
 * Spawns client-side particles that draw rain and hail curtains under nearby storms, plus two
 * queries other rendering code can use to decide whether vanilla rain is hidden or a local
 * downfall strength is reported. onRenderLevelStage runs at most once per game tick. It gathers
 * the storms in range, nearest first, and hands each to spawnStormParticles. That method either
 * scatters samples around a forward-shifted rain field or delegates to
 * spawnRainWrappedVortexParticles, which fills a rotating ring with a notch. Every spawn path goes
 * through spawnWeather2Particle, which draws from one shared per-frame particle budget held in a
 * one-element array, so spawning stops as soon as the budget hits zero.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.weather.CompatHooks;
import com.draberel.weather.DynamicStormController;
import com.draberel.weather.DynamicStormState;
import com.draberel.weather.SupercellStructureService;

import extendedrenderer.particle.ParticleRegistry;
import extendedrenderer.particle.entity.EntityRotFX;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import weather2.ClientTickHandler;
import weather2.config.ConfigMisc;
import weather2.weathersystem.WeatherManagerClient;
import weather2.weathersystem.storm.StormObject;
import weather2.weathersystem.storm.WeatherObject;

public final class VolumetricPrecipitationRenderer {
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * The render stage fires every frame, but particles should spawn once per game tick; starting
     * at Long.MIN_VALUE lets the first tick through.
     */
    private static long lastParticleTick = Long.MIN_VALUE;

    private VolumetricPrecipitationRenderer() {
    }

    /**
     * Returns early unless this is the AFTER_WEATHER stage, the feature is enabled, the client
     * world, player and weather manager all exist, both caps are positive and this game tick has
     * not already been handled.
     */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || !Config.VOLUMETRIC_DOWNFALL_ENABLED.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        WeatherManagerClient weatherManager = ClientTickHandler.weatherManager;
        if (level == null || player == null || weatherManager == null) {
            return;
        }
        // A cell cap or vertex cap of zero or less turns the renderer off without touching
        // lastParticleTick.
        if (Config.VOLUMETRIC_DOWNFALL_MAX_CELLS_RENDERED.get() <= 0
                || Config.VOLUMETRIC_DOWNFALL_MAX_VERTICES_PER_FRAME.get() <= 0) {
            return;
        }

        long gameTime = level.getGameTime();
        // Several frames can share one game time; only the first of them spawns, so spawn rate
        // follows ticks rather than frame rate.
        if (lastParticleTick == gameTime) {
            return;
        }
        lastParticleTick = gameTime;

        Vec3 playerPos = player.position();
        List<StormObject> renderStorms = renderableStorms(weatherManager, playerPos, Config.VOLUMETRIC_DOWNFALL_RENDER_RANGE_BLOCKS.get());
        if (renderStorms.isEmpty()) {
            return;
        }

        // A one-element array lets every nested spawn call decrement the same counter; for example
        // a vertex cap of 9000 gives 9000 / 180 = 50 particles for this tick.
        int[] particleBudget = new int[]{particleBudget()};
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The list is sorted nearest first, so the limit keeps the closest cells, and the loop
        // stops early once a storm has used up the remaining budget.
        for (StormObject storm : renderStorms.stream().limit(Config.VOLUMETRIC_DOWNFALL_MAX_CELLS_RENDERED.get()).toList()) {
            spawnStormParticles(level, storm, playerPos, gameTime, partialTick, particleBudget);
            if (particleBudget[0] <= 0) {
                break;
            }
        }
    }

    /**
     * Returns true only when the feature and the bypass flag are on, shader compatibility is off,
     * and at least one renderable storm lies within the render range, capped at 512 blocks.
     */
    public static boolean shouldBypassVanillaRain() {
        if (!Config.VOLUMETRIC_DOWNFALL_ENABLED.get() || !Config.VOLUMETRIC_DOWNFALL_BYPASS_VANILLA_NEAR_CELLS.get()) {
            return false;
        }
        // Vanilla rain stays visible while shader compatibility is active.
        if (shaderCompatibilityActive()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        WeatherManagerClient weatherManager = ClientTickHandler.weatherManager;
        if (minecraft.level == null || player == null || weatherManager == null) {
            return false;
        }
        return !renderableStorms(weatherManager, player.position(), Math.min(Config.VOLUMETRIC_DOWNFALL_RENDER_RANGE_BLOCKS.get(), 512)).isEmpty();
    }

    /**
     * "on" and "off" are matched case-insensitively; any other value falls back to asking
     * CompatHooks whether a shader pack is loaded.
     */
    public static boolean shaderCompatibilityActive() {
        String mode = Config.VOLUMETRIC_DOWNFALL_SHADER_COMPATIBILITY_MODE.get();
        if ("on".equalsIgnoreCase(mode)) {
            return true;
        }
        if ("off".equalsIgnoreCase(mode)) {
            return false;
        }
        return CompatHooks.shaderPackLoaded();
    }

    /**
     * Nonzero only while shader compatibility is active, the same case in which
     * shouldBypassVanillaRain returns false, and it reports the strongest single storm rather than
     * a sum.
     */
    public static float localDownfallIntensity() {
        if (!Config.VOLUMETRIC_DOWNFALL_ENABLED.get() || !shaderCompatibilityActive()) {
            return 0.0F;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        WeatherManagerClient weatherManager = ClientTickHandler.weatherManager;
        if (minecraft.level == null || player == null || weatherManager == null) {
            return 0.0F;
        }
        List<StormObject> renderStorms = renderableStorms(weatherManager, player.position(), Math.min(Config.VOLUMETRIC_DOWNFALL_RENDER_RANGE_BLOCKS.get(), 512));
        if (renderStorms.isEmpty()) {
            return 0.0F;
        }
        double best = 0.0D;
        for (StormObject storm : renderStorms) {
            // Worked example: at 100 blocks from a storm of radius 120, local = 1 - 100 / 200 =
            // 0.5; at STATE_NORMAL + 2 the stage factor is 3 / 7 ≈ 0.43, giving about 0.21.
            double distance = Math.sqrt(horizontalDistanceSqr(storm.pos, player.position()));
            // A radius floor of 48 plus the 80-block margin keeps small storms from fading out too
            // close to their centre.
            double radius = Math.max(48.0D, stormRadius(storm));
            double local = Mth.clamp(1.0D - distance / (radius + 80.0D), 0.0D, 1.0D);
            double stage = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_NORMAL + 1.0D) / 7.0D, 0.18D, 1.0D);
            best = Math.max(best, local * stage);
        }
        return Mth.clamp((float) best, 0.0F, 1.0F);
    }

    /**
     * Iterates a copy of the storm list and skips dead, absorbed or decaying storms and those that
     * should show no downfall. The range test adds the storm radius, so with a 256-block range a
     * storm of radius 100 counts while its centre is within 356 blocks. The result is sorted by
     * centre distance, nearest first.
     */
    private static List<StormObject> renderableStorms(WeatherManagerClient weatherManager, Vec3 playerPos, int maxRange) {
        List<StormObject> storms = new ArrayList<>();
        double maxDistanceSqr = (double) maxRange * maxRange;
        for (WeatherObject weatherObject : new ArrayList<>(weatherManager.getStormObjects())) {
            if (!(weatherObject instanceof StormObject storm) || storm.pos == null || storm.isDead || DynamicStormController.isAbsorbedOrDecaying(storm) || !shouldRenderDownfall(storm)) {
                continue;
            }
            double radius = stormRadius(storm);
            double distanceSqr = horizontalDistanceSqr(storm.pos, playerPos);
            if (distanceSqr <= (Math.sqrt(maxDistanceSqr) + radius) * (Math.sqrt(maxDistanceSqr) + radius)) {
                storms.add(storm);
            }
        }
        storms.sort(Comparator.comparingDouble(storm -> horizontalDistanceSqr(storm.pos, playerPos)));
        return storms;
    }

    /**
     * Orients the storm with forward taken from the supercell structure, falling back to the
     * motion direction, and right taken from the structure, falling back to forward turned 90
     * degrees. It then sizes a sample count and scatters particles between the ground and the
     * storm top. Rain-wrapped vortices without a hail core go to the ring spawner instead.
     */
    private static void spawnStormParticles(ClientLevel level, StormObject storm, Vec3 playerPos, long gameTime, float partialTick, int[] particleBudget) {
        double radius = stormRadius(storm);
        double distanceToPlayer = Math.sqrt(horizontalDistanceSqr(storm.pos, playerPos));
        DynamicStormState state = DynamicStormController.stateFor(storm);
        SupercellStructureService.StructureSample structure = SupercellStructureService.sample(storm, state);
        Vec3 forward = horizontalOrDefault(structure.forward(), motionDirection(storm));
        Vec3 right = horizontalOrDefault(structure.right(), new Vec3(-forward.z, 0.0D, forward.x));
        // The hail core counts once the stage reaches STATE_HAIL (value 1.0) or the dynamic
        // state's hail-core strength meets the configured tint threshold.
        boolean hailCore = hailCore(storm) >= Config.VOLUMETRIC_DOWNFALL_HAIL_TINT_THRESHOLD.get();
        boolean rainWrappedVortex = isRainWrappedVortex(storm);
        Vec3 rainCenter = rainCenter(storm, structure, forward, right, radius, rainWrappedVortex);
        float storminess = Mth.clamp((storm.levelCurIntensityStage - StormObject.STATE_THUNDER + 1) / 6.0F, 0.2F, 1.0F);
        // Example: radius 120 and storminess 0.5 give 8 + 5 + 9 = 22 samples, inside the 8 to 44
        // range; a hail core raises the upper limit to 54.
        int baseSamples = Mth.clamp((int) (8.0D + radius / 24.0D + storminess * 18.0F), 8, hailCore ? 54 : 44);
        if (rainWrappedVortex && !hailCore) {
            baseSamples = Math.max(baseSamples, Mth.clamp((int) (38.0D + radius / 13.0D + storminess * 52.0F), 52, 136));
        }
        // Far storms get fewer samples: beyond 520 blocks the example's 22 becomes round(22 ×
        // 0.48) = 11, with a floor of 5.
        if (distanceToPlayer > 520.0D) {
            baseSamples = Math.max(5, Math.round(baseSamples * 0.48F));
        } else if (distanceToPlayer > 300.0D) {
            baseSamples = Math.max(6, Math.round(baseSamples * 0.68F));
        }
        if (rainWrappedVortex && !hailCore) {
            spawnRainWrappedVortexParticles(level, storm, structure, playerPos, gameTime, partialTick, particleBudget, radius, distanceToPlayer, storminess, rainCenter, forward, right);
            return;
        }
        // From here on rainWrappedVortex is true only together with hailCore, so the curtain and
        // vortex branches below apply to hail-core vortices.
        double rotationSign = DynamicStormController.rotationSign(storm);
        Vec3 baseMotion = storm.motion == null ? Vec3.ZERO : storm.motion;
        Vec3 nearGroundDrift = new Vec3(baseMotion.x, 0.0D, baseMotion.z).scale(0.12D);
        double stormTop = Math.min(level.getMaxBuildHeight() - 4.0D, topY(storm));

        // Each pass tries one sample; a column in an unloaded chunk is skipped without a retry, so
        // fewer particles than baseSamples may appear.
        for (int i = 0; i < baseSamples && particleBudget[0] > 0; i++) {
            boolean stratiformCurtain = rainWrappedVortex && i % 4 == 0;
            double forwardRadius = radius * (stratiformCurtain ? 0.44D : rainWrappedVortex ? 0.92D : 0.78D);
            double sideRadius = radius * (stratiformCurtain ? 0.48D : rainWrappedVortex ? 0.76D : 0.82D);
            // Subtracting 0.30 instead of 0.50 maps the offset to -0.3 to +0.7 of forwardRadius,
            // so the field leans ahead of its centre; curtain samples stay centred.
            double forwardOffset = (level.random.nextDouble() - (stratiformCurtain ? 0.50D : 0.30D)) * forwardRadius;
            double sideOffset = (level.random.nextDouble() - 0.5D) * sideRadius;
            Vec3 rainField = stratiformCurtain
                    ? storm.pos.add(forward.scale(radius * 0.08D)).add(right.scale(-radius * 0.08D))
                    : rainCenter;
            Vec3 sample = rainField.add(forward.scale(forwardOffset)).add(right.scale(sideOffset)).add(nearGroundDrift.scale(24.0D));
            double x = sample.x;
            double z = sample.z;
            BlockPos columnPos = BlockPos.containing(x, 0.0D, z);
            if (!level.isLoaded(columnPos)) {
                continue;
            }

            double floor = floorY(level, x, z);
            // The column starts 8 blocks above the ground (3 for vortices) but never above 4
            // blocks below the storm top.
            double bottom = Math.min(stormTop - 4.0D, floor + (rainWrappedVortex ? 3.0D : 8.0D));
            double fieldTop = rainWrappedVortex
                    ? Math.min(stormTop - 4.0D, floor + Mth.lerp(level.random.nextDouble(), 58.0D, 138.0D + storminess * 34.0D))
                    : stormTop;
            // An exponent below 1 pushes samples toward the top of the column and one above 1
            // pushes them toward the bottom.
            double heightBias = Math.pow(level.random.nextDouble(), rainWrappedVortex ? 1.28D : 0.88D);
            // The max keeps a span of at least 2 blocks even when the ground is close to the storm
            // top.
            double y = Mth.lerp(heightBias, bottom, Math.max(bottom + 2.0D, fieldTop));
            Vec3 pos = new Vec3(x, y, z);
            Vec3 toCenter = new Vec3(storm.pos.x - x, 0.0D, storm.pos.z - z);
            // Normalising is skipped at the exact centre, where toCenter stays near zero and so
            // does the tangent built from it.
            if (toCenter.horizontalDistanceSqr() > 0.0001D) {
                toCenter = toCenter.normalize();
            }
            // Turns the inward direction 90 degrees, with rotationSign choosing which way the
            // swirl runs.
            Vec3 tangent = new Vec3(-toCenter.z * rotationSign, 0.0D, toCenter.x * rotationSign);
            double fall = hailCore ? -0.66D : -0.48D;
            Vec3 velocity = forward.scale(0.026D + storminess * 0.034D)
                    .add(tangent.scale(rainWrappedVortex ? 0.018D + storminess * 0.020D : 0.006D))
                    .add(toCenter.scale(hailCore ? 0.012D : rainWrappedVortex ? 0.022D : 0.008D))
                    .add(nearGroundDrift)
                    .add(0.0D, fall - level.random.nextDouble() * 0.16D, 0.0D);
            // Ramps from 0 at 180 blocks to 1 at 800 blocks; at 490 blocks it is 0.5.
            double distantSheet = Mth.clamp((distanceToPlayer - 180.0D) / 620.0D, 0.0D, 1.0D);
            double sheetRadius = Math.sqrt(forwardOffset * forwardOffset + sideOffset * sideOffset);
            // Maps the sample's offset from its field centre to 0 at 18% of the radius and 1 at
            // the full radius, so outer samples look more like sheets.
            double wrap = Mth.clamp((sheetRadius / Math.max(1.0D, radius) - 0.18D) / 0.82D, 0.0D, 1.0D);
            spawnDownfallParticle(level, pos, velocity, hailCore, rainWrappedVortex, storminess, distantSheet, wrap, particleBudget);

            // Mist appears only for non-hail storms within about 304 blocks, with a chance of 0.18
            // plus up to another 0.18 for storminess.
            if (!hailCore && distantSheet < 0.2D && level.random.nextFloat() < 0.18F + storminess * 0.18F && particleBudget[0] > 0) {
                Vec3 mistPos = pos.add(0.0D, -level.random.nextDouble() * 5.0D, 0.0D);
                spawnMistParticle(level, mistPos, tangent.scale(0.018D).add(toCenter.scale(0.018D)), storminess, particleBudget);
            }
        }
    }

    /**
     * Places samples on an annulus around the rain field that spins with game time, and leaves an
     * empty notch facing the structure's clear slot. Example: radius 200 gives an inner radius of
     * 68 and an outer radius of 192. With storminess 0.5 the target is (int) 98.67 = 98 samples,
     * inside the 64 to 148 range.
     */
    private static void spawnRainWrappedVortexParticles(ClientLevel level, StormObject storm, SupercellStructureService.StructureSample structure, Vec3 playerPos, long gameTime, float partialTick, int[] particleBudget, double radius, double distanceToPlayer, float storminess, Vec3 rainCenter, Vec3 forward, Vec3 right) {
        double rotationSign = DynamicStormController.rotationSign(storm);
        Vec3 baseMotion = storm.motion == null ? Vec3.ZERO : storm.motion;
        Vec3 nearGroundDrift = new Vec3(baseMotion.x, 0.0D, baseMotion.z).scale(0.14D);
        double stormTop = Math.min(level.getMaxBuildHeight() - 4.0D, topY(storm));
        double innerRadius = Mth.clamp(radius * 0.34D, 22.0D, 92.0D);
        double outerRadius = Mth.clamp(radius * 0.96D, innerRadius + 18.0D, 340.0D);
        int baseSamples = Mth.clamp((int) (58.0D + radius / 12.0D + storminess * 48.0D), 64, 148);
        if (distanceToPlayer > 520.0D) {
            baseSamples = Math.max(28, Math.round(baseSamples * 0.48F));
        } else if (distanceToPlayer > 300.0D) {
            baseSamples = Math.max(36, Math.round(baseSamples * 0.68F));
        }
        // Null structure or rain centre fall back to positions built from the storm centre and
        // forward vector.
        Vec3 rainField = rainCenter == null ? storm.pos : rainCenter;
        Vec3 clearSlot = structure == null ? storm.pos.subtract(forward.scale(radius)) : structure.clearSlotCenter();
        Vec3 clearDir = new Vec3(clearSlot.x - rainField.x, 0.0D, clearSlot.z - rainField.z);
        if (clearDir.horizontalDistanceSqr() < 0.0001D) {
            clearDir = forward.scale(-1.0D);
        } else {
            clearDir = clearDir.normalize();
        }
        // Expresses the clear-slot direction as an angle in the storm's forward and right frame,
        // the same frame the sample angles use.
        double clearAngle = Math.atan2(clearDir.dot(right), clearDir.dot(forward));
        // The ring advances 0.04 radians per tick; partialTick smooths it between ticks.
        double rotation = (gameTime + partialTick) * 0.040D * rotationSign;

        int spawned = 0;
        int attempts = 0;
        // Rejected attempts do not count toward spawned, so this cap of three attempts per sample
        // bounds the loop when the notch or unloaded chunks reject many tries.
        int maxAttempts = baseSamples * 3;
        while (spawned < baseSamples && attempts++ < maxAttempts && particleBudget[0] > 0) {
            // t advances only when a particle spawns, so a rejected attempt retries the same
            // angular slot with new jitter.
            double t = (double) spawned / (double) Math.max(1, baseSamples);
            // Every fourth spawned particle is a core particle; core particles ignore the notch
            // and stay inside the inner radius.
            boolean core = spawned % 4 == 0;
            double angle = rotation + t * Math.PI * 2.0D + (level.random.nextDouble() - 0.5D) * (core ? 0.34D : 0.22D);
            double angleDeg = Math.abs(Mth.wrapDegrees((float) Math.toDegrees(angle - clearAngle)));
            double notchWidth = core ? 0.28D : 0.48D;
            // Non-core samples within about 27.5 degrees (0.48 radians) of the clear direction are
            // dropped, which leaves the visible gap.
            if (!core && angleDeg < Math.toDegrees(notchWidth)) {
                continue;
            }

            // Taking the square root of a uniform value spreads samples evenly by area across the
            // annulus instead of crowding them at the inner edge.
            double radialBlend = Math.sqrt(level.random.nextDouble());
            double sampleRadius = core
                    ? innerRadius * (0.48D + level.random.nextDouble() * 0.52D)
                    : Mth.lerp(radialBlend, innerRadius, outerRadius);
            double forwardOffset = Math.cos(angle) * sampleRadius;
            double sideOffset = Math.sin(angle) * sampleRadius;
            Vec3 sample = rainField.add(forward.scale(forwardOffset)).add(right.scale(sideOffset)).add(nearGroundDrift.scale(24.0D));
            if (!level.isLoaded(BlockPos.containing(sample.x, 0.0D, sample.z))) {
                continue;
            }

            double floor = floorY(level, sample.x, sample.z);
            double fieldTop = core
                    ? Mth.lerp(level.random.nextDouble(), 46.0D, 96.0D + storminess * 26.0D)
                    : Mth.lerp(level.random.nextDouble(), 58.0D, 132.0D + storminess * 38.0D);
            double top = Math.min(stormTop - 4.0D, floor + fieldTop);
            // Keeps the bottom at least 3 blocks below the top, even when the top is clamped low
            // by the storm height.
            double bottom = Math.min(top - 3.0D, floor + (core ? 2.0D : 5.0D));
            double heightBias = Math.pow(level.random.nextDouble(), core ? 1.05D : 0.82D);
            double y = Mth.lerp(heightBias, bottom, Math.max(bottom + 2.0D, top));
            Vec3 pos = new Vec3(sample.x, y, sample.z);

            Vec3 toCenter = new Vec3(storm.pos.x - sample.x, 0.0D, storm.pos.z - sample.z);
            // A sample at the exact centre borrows the backward direction so the tangent still has
            // a length.
            toCenter = toCenter.horizontalDistanceSqr() < 0.0001D ? forward.scale(-1.0D) : toCenter.normalize();
            Vec3 tangent = new Vec3(-toCenter.z * rotationSign, 0.0D, toCenter.x * rotationSign);
            double tangentialSpeed = core ? 0.058D + storminess * 0.040D : 0.036D + storminess * 0.030D;
            double inwardSpeed = core ? 0.038D + storminess * 0.026D : 0.020D + storminess * 0.018D;
            double fall = -0.50D - level.random.nextDouble() * (0.12D + storminess * 0.12D);
            Vec3 velocity = tangent.scale(tangentialSpeed)
                    .add(toCenter.scale(inwardSpeed))
                    .add(forward.scale(0.018D + storminess * 0.028D))
                    .add(nearGroundDrift)
                    .add(0.0D, fall, 0.0D);

            double distantSheet = Mth.clamp((distanceToPlayer - 180.0D) / 620.0D, 0.0D, 1.0D);
            // Core particles get a fixed wrap of 0.28; ring particles get their radial fraction, 0
            // at the inner edge and 1 at the outer.
            double wrap = core ? 0.28D : Mth.clamp((sampleRadius - innerRadius) / Math.max(1.0D, outerRadius - innerRadius), 0.0D, 1.0D);
            spawnDownfallParticle(level, pos, velocity, false, true, storminess, distantSheet, wrap, particleBudget);
            spawned++;

            if (level.random.nextFloat() < 0.14F + storminess * 0.14F && particleBudget[0] > 0) {
                Vec3 mistPos = pos.add(0.0D, -level.random.nextDouble() * 4.0D, 0.0D);
                spawnMistParticle(level, mistPos, tangent.scale(0.020D).add(toCenter.scale(0.014D)), storminess, particleBudget);
            }
        }
    }

    /**
     * Chooses sprite, size, colour, opacity, lifetime and wind response. sheetBlend =
     * max(distantSheet, 0.65 × wrap) drives rain toward larger, darker, longer-lived and less
     * wind-driven sheets. For example a near outer-edge sample with wrap 1 gets a sheetBlend of
     * 0.65. Hail ignores the blend and uses fixed small, pale values.
     */
    private static void spawnDownfallParticle(ClientLevel level, Vec3 pos, Vec3 velocity, boolean hail, boolean rainWrappedVortex, float storminess, double distantSheet, double wrap, int[] particleBudget) {
        // Hail uses the hail sprite about a third of the time and the white rain sprite otherwise.
        TextureAtlasSprite sprite = hail
                ? level.random.nextFloat() < 0.34F ? ParticleRegistry.hail : ParticleRegistry.rain_white
                : downfallSheetSprite();
        float sheetBlend = (float) Mth.clamp(Math.max(distantSheet, wrap * 0.65D), 0.0D, 1.0D);
        float scale = hail
                ? 0.58F + level.random.nextFloat() * 0.46F
                : Mth.lerp(sheetBlend,
                rainWrappedVortex ? 18.0F + level.random.nextFloat() * (16.0F + storminess * 10.0F) : 16.0F + level.random.nextFloat() * (12.0F + storminess * 8.0F),
                rainWrappedVortex ? 34.0F + level.random.nextFloat() * (24.0F + storminess * 16.0F) : 28.0F + level.random.nextFloat() * (18.0F + storminess * 12.0F));
        float alpha = hail
                ? Mth.clamp(Config.VOLUMETRIC_DOWNFALL_HAIL_OPACITY.get().floatValue() * 0.58F, 0.12F, 0.48F)
                : Mth.clamp(Config.VOLUMETRIC_DOWNFALL_RAIN_OPACITY.get().floatValue() * (rainWrappedVortex ? 0.96F : 0.82F), rainWrappedVortex ? 0.30F : 0.22F, rainWrappedVortex ? 0.54F : 0.40F);
        float red = hail ? 0.82F : Mth.lerp(sheetBlend, rainWrappedVortex ? 0.30F : 0.36F, rainWrappedVortex ? 0.18F : 0.26F);
        float green = hail ? 0.96F : Mth.lerp(sheetBlend, rainWrappedVortex ? 0.32F : 0.38F, rainWrappedVortex ? 0.20F : 0.28F);
        float blue = hail ? 0.88F : Mth.lerp(sheetBlend, rainWrappedVortex ? 0.38F : 0.46F, rainWrappedVortex ? 0.28F : 0.36F);
        int lifeTicks = hail
                ? 26 + level.random.nextInt(14)
                : 24 + level.random.nextInt(24) + Math.round(sheetBlend * 30.0F);
        float windWeight = hail ? 0.08F : Mth.lerp(sheetBlend, 0.22F, 0.10F);
        spawnWeather2Particle(level, pos, velocity, sprite, scale, red, green, blue, alpha, lifeTicks, windWeight, particleBudget);
    }

    /**
     * Falls back to the cloud sprite when the downfall sheet sprite is not registered.
     */
    private static TextureAtlasSprite downfallSheetSprite() {
        return ParticleRegistry.downfall3 != null ? ParticleRegistry.downfall3 : ParticleRegistry.cloud;
    }

    /**
     * Faint cloud puffs near the base of the downfall; the extra -0.06 y velocity makes them sink.
     */
    private static void spawnMistParticle(ClientLevel level, Vec3 pos, Vec3 velocity, float storminess, int[] particleBudget) {
        float scale = 2.4F + level.random.nextFloat() * (2.4F + storminess * 3.0F);
        float alpha = 0.08F + storminess * 0.10F;
        spawnWeather2Particle(level, pos, velocity.add(0.0D, -0.06D, 0.0D), ParticleRegistry.cloud, scale,
                0.48F, 0.52F, 0.58F, alpha, 34 + level.random.nextInt(24), 0.12F, particleBudget);
    }

    /**
     * Takes one unit of budget before spawning anything, including on the vanilla fallback path.
     * When extended rendering is off or the sprite is null, a single vanilla rain particle is
     * spawned instead of a styled one.
     */
    private static void spawnWeather2Particle(ClientLevel level, Vec3 pos, Vec3 velocity, TextureAtlasSprite sprite, float scale, float red, float green, float blue, float alpha, int lifeTicks, float windWeight, int[] particleBudget) {
        if (particleBudget[0] <= 0) {
            return;
        }
        particleBudget[0]--;

        if (Config.EXTENDED_RENDERING_ENABLED.get() && sprite != null) {
            EntityRotFX particle = new EntityRotFX(level, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
            particle.setSprite(sprite);
            particle.setScale(Mth.clamp(scale, 0.15F, 180.0F));
            particle.setColor(Mth.clamp(red, 0.0F, 1.0F), Mth.clamp(green, 0.0F, 1.0F), Mth.clamp(blue, 0.0F, 1.0F));
            // Identity comparison against the registry sprites decides the style: rain sheets and
            // cloud sheets get their opacity boosted and bounded differently from other sprites.
            boolean rainSheet = sprite == ParticleRegistry.downfall3;
            boolean cloudSheet = sprite == ParticleRegistry.cloud || sprite == ParticleRegistry.cloud256;
            float finalAlpha = rainSheet
                    ? Mth.clamp(alpha * 1.18F + 0.08F, 0.22F, 0.80F)
                    : cloudSheet ? Mth.clamp(alpha * 1.22F + 0.08F, 0.14F, 0.96F) : Mth.clamp(alpha, 0.04F, 0.96F);
            particle.setAlpha(finalAlpha);
            particle.setFullAlphaTarget(finalAlpha);
            // Rain sheets fade in and out faster than other sprites, and the lifetime never drops
            // below 8 ticks.
            particle.setTicksFadeInMax(rainSheet ? 2.0F : 4.0F);
            particle.setTicksFadeOutMax(rainSheet ? 6.0F : 8.0F);
            particle.setMaxAge(Math.max(8, lifeTicks));
            // Gravity and collision are off, so the velocity passed in alone decides the path.
            particle.setGravity(0.0F);
            particle.setCanCollide(false);
            // Rain sheets are not billboarded; below they get a fixed orientation instead.
            particle.setFacePlayer(!rainSheet);
            particle.facePlayerYaw = !rainSheet;
            particle.isTransparent = true;
            particle.renderOrder = rainSheet ? 2 : cloudSheet ? 1 : 2;
            particle.windWeight = windWeight;
            particle.spinTowardsMotionDirection = true;
            particle.spinFast = true;
            particle.spinFastRate = 0.018F + level.random.nextFloat() * 0.035F;
            particle.setSlantParticleToWind(true);
            if (rainSheet) {
                // Yaw follows the horizontal velocity and the pitch is fixed at 82 degrees, so the
                // sheet hangs almost upright along its direction of travel; spin is then turned
                // off.
                float rainYaw = (float) Math.toDegrees(Math.atan2(velocity.x, velocity.z));
                particle.prevRotationYaw = rainYaw;
                particle.rotationYaw = rainYaw;
                particle.prevRotationPitch = 82.0F;
                particle.rotationPitch = 82.0F;
                particle.quatControl = true;
                particle.useRotationAroundCenter = true;
                particle.spinFast = false;
            }
            // Culls the particle 160 blocks beyond the configured render range.
            particle.setRenderDistanceCull(Config.VOLUMETRIC_DOWNFALL_RENDER_RANGE_BLOCKS.get() + 160.0F);
            particle.spawnAsWeatherEffect();
            return;
        }

        level.addParticle(ParticleTypes.RAIN, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z);
    }

    /**
     * One particle per 180 configured vertices, kept between 24 and 180.
     */
    private static int particleBudget() {
        return Mth.clamp(Config.VOLUMETRIC_DOWNFALL_MAX_VERTICES_PER_FRAME.get() / 180, 24, 180);
    }

    /**
     * Low-precipitation vortices are excluded first, rain-wrapped ones are always included, and
     * any other storm needs a precipitation flag or a stage of at least thunder or hail.
     */
    private static boolean shouldRenderDownfall(StormObject storm) {
        if (isLowPrecipitationVortex(storm)) {
            return false;
        }
        if (isRainWrappedVortex(storm)) {
            return true;
        }
        return storm.attrib_precipitation
                || storm.isPrecipitating()
                || storm.levelCurIntensityStage >= StormObject.STATE_THUNDER
                || storm.levelCurIntensityStage >= StormObject.STATE_HAIL;
    }

    /**
     * Requires a dynamic vortex that is not low-precipitation, plus either precipitation, hail
     * stage, a forward-flank strength of at least 0.34 or a hail-core strength of at least 0.28.
     */
    private static boolean isRainWrappedVortex(StormObject storm) {
        if (!isTornadicVortex(storm)) {
            return false;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        return !isLowPrecipitationVortex(storm)
                && (storm.isPrecipitating()
                || storm.attrib_precipitation
                || storm.levelCurIntensityStage >= StormObject.STATE_HAIL
                || state.ffdStrength() >= 0.34F
                || state.hailCoreStrength() >= 0.28F);
    }

    /**
     * Weighted precipitation score for dynamic vortices. Example: forward-flank strength 0.4 and
     * hail-core strength 0.2 give 0.22 + 0.068 = 0.288, below 0.36, so the vortex counts as
     * low-precipitation. If it is also precipitating, the extra 0.22 lifts it to 0.508.
     */
    private static boolean isLowPrecipitationVortex(StormObject storm) {
        if (!isTornadicVortex(storm)) {
            return false;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        float precipitationScore = state.ffdStrength() * 0.55F
                + state.hailCoreStrength() * 0.34F
                + (storm.isPrecipitating() || storm.attrib_precipitation ? 0.22F : 0.0F)
                + (storm.levelCurIntensityStage >= StormObject.STATE_HAIL ? 0.20F : 0.0F);
        return precipitationScore < 0.36F;
    }

    private static boolean isTornadicVortex(StormObject storm) {
        return DynamicStormController.isDynamicVortex(storm);
    }

    /**
     * Vortices centre their rain 0.18 radius ahead and 0.10 radius toward negative right. Other
     * storms use the structure's forward flank when it has a horizontal component; otherwise they
     * fall back to 0.42 ahead and 0.18 toward negative right, which is 84 and 36 blocks for radius
     * 200.
     */
    private static Vec3 rainCenter(StormObject storm, SupercellStructureService.StructureSample structure, Vec3 forward, Vec3 right, double radius, boolean rainWrappedVortex) {
        if (storm == null || storm.pos == null) {
            return Vec3.ZERO;
        }
        if (rainWrappedVortex) {
            return storm.pos.add(forward.scale(radius * 0.18D)).add(right.scale(-radius * 0.10D));
        }
        Vec3 forwardFlank = structure == null ? null : structure.forwardFlank();
        if (forwardFlank != null && forwardFlank.horizontalDistanceSqr() > 0.00001D) {
            return forwardFlank;
        }
        return storm.pos.add(forward.scale(radius * 0.42D)).add(right.scale(-radius * 0.18D));
    }

    /**
     * Flattens the candidate to the horizontal plane and normalises it; if it is null or near
     * zero, it tries the fallback the same way, then uses +X.
     */
    private static Vec3 horizontalOrDefault(Vec3 candidate, Vec3 fallback) {
        Vec3 horizontal = candidate == null ? Vec3.ZERO : new Vec3(candidate.x, 0.0D, candidate.z);
        if (horizontal.horizontalDistanceSqr() > 0.00001D) {
            return horizontal.normalize();
        }
        Vec3 horizontalFallback = fallback == null ? Vec3.ZERO : new Vec3(fallback.x, 0.0D, fallback.z);
        return horizontalFallback.horizontalDistanceSqr() > 0.00001D ? horizontalFallback.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
    }

    /**
     * Uses horizontal motion when the storm is moving; otherwise it converts the adjusted angle,
     * read as degrees, into a unit vector.
     */
    private static Vec3 motionDirection(StormObject storm) {
        if (storm != null && storm.motion != null && storm.motion.horizontalDistanceSqr() > 0.00001D) {
            return new Vec3(storm.motion.x, 0.0D, storm.motion.z).normalize();
        }
        float angle = storm == null ? 0.0F : storm.getAdjustedAngle();
        double radians = Math.toRadians(angle);
        Vec3 fallback = new Vec3(Math.cos(radians), 0.0D, Math.sin(radians));
        return fallback.horizontalDistanceSqr() > 0.00001D ? fallback.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
    }

    /**
     * Example: getSize 80, size 60 and maxSize 200 give max(80, 110) = 110, scaled to 137.5,
     * inside the 56 to 360 range. Dynamic vortices may widen it further from their damage path
     * width.
     */
    private static double stormRadius(StormObject storm) {
        double radius = Math.max(Math.max(storm.getSize(), storm.size), storm.maxSize * 0.55D);
        if (DynamicStormController.isDynamicVortex(storm)) {
            DynamicStormState state = DynamicStormController.stateFor(storm);
            radius = Math.max(radius, state.damagePathWidth() * 1.4D);
        }
        return Mth.clamp(radius * 1.25D, 56.0D, 360.0D);
    }

    /**
     * At least the larger of 80 and the first cloud layer height; the storm's own top is used only
     * when positive and higher.
     */
    private static double topY(StormObject storm) {
        int fallbackTop = Math.max(80, ConfigMisc.Cloud_Layer0_Height);
        return Math.max(fallbackTop, storm.currentTopYBlock > 0 ? storm.currentTopYBlock : fallbackTop);
    }

    /**
     * Snaps the position to a grid of at least 4 blocks so nearby samples share one heightmap
     * lookup. With a step of 8, x = -3 maps to -8. An unloaded sample returns the minimum build
     * height, and loaded ones sit 0.05 above the motion-blocking surface.
     */
    private static double floorY(ClientLevel level, double x, double z) {
        int step = Math.max(4, Config.VOLUMETRIC_DOWNFALL_HEIGHTMAP_SAMPLE_STEP_BLOCKS.get());
        int sampleX = Mth.floor(x / step) * step;
        int sampleZ = Mth.floor(z / step) * step;
        BlockPos samplePos = new BlockPos(sampleX, 0, sampleZ);
        if (!level.isLoaded(samplePos)) {
            return level.getMinBuildHeight();
        }
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, samplePos).getY() + 0.05D;
    }

    /**
     * Hail stage counts as full strength; otherwise the dynamic state's hail-core strength is
     * returned for comparison with the tint threshold.
     */
    private static float hailCore(StormObject storm) {
        if (storm.levelCurIntensityStage >= StormObject.STATE_HAIL) {
            return 1.0F;
        }
        DynamicStormState state = DynamicStormController.stateFor(storm);
        return state.hailCoreStrength();
    }

    /**
     * Ignores height, so ranges and radii throughout are measured on the horizontal plane.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }
}
