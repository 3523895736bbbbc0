/*
 * Draws small vortex funnels on the client as stacks of particle rings, and keeps one funnel per
 * parent storm and vortex in a static map. Each call to tick, tickSubVortex or
 * tickHorizontalVortex finds or creates that funnel, eases its base toward the given ground
 * centre, and then rebuilds its layers. For each layer it works out a centre, a radius and a
 * reveal amount, adds or trims cloud and debris particles to match, and spins them around the
 * centre. A funnel that no longer gets ticks fades through cleanup(gameTime) and is removed.
 * clear() drops every funnel at once.
 */
package com.draberel.client;

import com.draberel.weather.BlockGrabSafety;
import com.draberel.weather.DynamicStormState;

import extendedrenderer.particle.ParticleRegistry;
import extendedrenderer.particle.entity.PivotingParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import weather2.weathersystem.storm.StormObject;

/**
 * Client-only rendering for satellite tornadoes, sub-vortices and horizontal vortices,
 * drawn as purely visual layers of PivotingParticle clouds and debris.
 */
public final class SatelliteTornadoFunnelRenderer {
    /**
     * One MiniFunnel per Key. An entry stays until cleanup finishes fading it or clear() empties
     * the map, and its particles are removed with it.
     */
    private static final Map<Key, MiniFunnel> FUNNELS = new HashMap<>();

    private SatelliteTornadoFunnelRenderer() {
    }

    /**
     * Returns early for null input or an absorbed satellite. The funnel then stops being
     * refreshed, so cleanup fades it out. Wind is floored at 45 mph before it shapes the funnel.
     */
    public static void tick(ClientLevel level, StormObject parent, DynamicStormState.TornadoCirculationState satellite, Vec3 groundCenter, double windMph, double rotationSign) {
        if (level == null || parent == null || satellite == null || groundCenter == null || satellite.absorbed()) {
            return;
        }

        // Satellite keys use the vortex id unchanged. Sub-vortex keys negate the id and horizontal
        // keys offset it from Long.MIN_VALUE, so for small positive ids the three kinds fall in
        // separate key ranges under the same parent.
        Key key = new Key(parent.ID, satellite.id());
        // groundCenter only seeds a newly created funnel. After that, smoothBase moves the base
        // toward each new centre instead of snapping to it.
        MiniFunnel funnel = FUNNELS.computeIfAbsent(key, ignored -> new MiniFunnel(groundCenter));
        funnel.tick(level, satellite, groundCenter, Math.max(45.0, windMph), rotationSign);
    }

    public static void tickSubVortex(ClientLevel level, StormObject parent, DynamicStormState.SubVortex vortex, Vec3 groundCenter, double parentWindMph, double rotationSign) {
        if (level == null || parent == null || vortex == null || groundCenter == null) {
            return;
        }

        // Math.max(1L, ...) maps an id of zero or below to -1, so such sub-vortices of one parent
        // share a funnel.
        Key key = new Key(parent.ID, -Math.max(1L, vortex.id()));
        MiniFunnel funnel = FUNNELS.computeIfAbsent(key, ignored -> new MiniFunnel(groundCenter));
        funnel.tickSubVortex(level, vortex, groundCenter, Math.max(100.0, parentWindMph), rotationSign);
    }

    public static void tickHorizontalVortex(ClientLevel level, StormObject parent, DynamicStormState.HorizontalVortex vortex, Vec3 groundCenter, double parentRadius, double parentWindMph, double rotationSign) {
        if (level == null || parent == null || vortex == null || groundCenter == null) {
            return;
        }

        Key key = new Key(parent.ID, Long.MIN_VALUE + Math.max(1L, vortex.id()));
        MiniFunnel funnel = FUNNELS.computeIfAbsent(key, ignored -> new MiniFunnel(groundCenter));
        // Parent radius is floored at 6 and wind at 90 mph, so a weak parent still yields a
        // visible tube.
        funnel.tickHorizontalVortex(level, vortex, groundCenter, Math.max(6.0, parentRadius), Math.max(90.0, parentWindMph), rotationSign);
    }

    /**
     * Call with the current game time. Fading starts only after a funnel has gone more than two
     * ticks without a refresh. With lastSeenTick 100, gameTime 130 gives fade 1 - 28/44 ≈ 0.36,
     * and gameTime 146 gives fade 0, at which point the particles and the entry are removed. A
     * funnel ticked again before that resumes from its current state.
     */
    public static void cleanup(long gameTime) {
        Iterator<Map.Entry<Key, MiniFunnel>> iterator = FUNNELS.entrySet().iterator();
        while (iterator.hasNext()) {
            MiniFunnel funnel = iterator.next().getValue();
            long missingTicks = gameTime - funnel.lastSeenTick;

            if (missingTicks > 2L && funnel.fadeOut(missingTicks)) {
                funnel.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Removes every particle of every funnel before emptying the map, so no particle is left
     * orphaned.
     */
    public static void clear() {
        for (MiniFunnel funnel : FUNNELS.values()) {
            funnel.remove();
        }
        FUNNELS.clear();
    }

    /**
     * Map key; two keys are equal only when both the parent storm id and the encoded vortex id
     * match.
     */
    private record Key(long parentStormId, long satelliteId) {
    }

    /**
     * Holds a smoothed base point and an ordered list of layers. In the vertical variants index 0
     * is the lowest ring; in the horizontal variant the layers run along the tube axis. Each key
     * is only ever driven by one of the three tick methods.
     */
    private static final class MiniFunnel {
        /**
         * Vertical spacing between rings. It sets both the layer count for a given height and each
         * layer's resting height above the base.
         */
        private static final float HEIGHT_PER_LAYER = 1.35F;

        private final List<VisualLayer> layers = new ArrayList<>();
        private Vec3 base;
        private Vec3 baseVelocity = Vec3.ZERO;
        /**
         * Long.MIN_VALUE marks a funnel that has never been ticked. Only tick uses it for its
         * formation ramp; the other variants use the vortex spawn tick.
         */
        private long firstSeenTick = Long.MIN_VALUE;
        /**
         * Game time of the last refresh; cleanup measures missing ticks against it.
         */
        private long lastSeenTick;

        private MiniFunnel(Vec3 base) {
            this.base = base;
        }

        /**
         * Worked example with 45 mph and a visible width of 20: visibleRadius 7.6, topRadius ≈
         * 9.28, height ≈ 49.9, giving 36 layers. The funnel grows downward from a cloud base at
         * base.y + height.
         */
        private void tick(ClientLevel level, DynamicStormState.TornadoCirculationState satellite, Vec3 groundCenter, double windMph, double rotationSign) {
            lastSeenTick = level.getGameTime();
            if (firstSeenTick == Long.MIN_VALUE) {
                firstSeenTick = lastSeenTick;
            }
            smoothBase(level, groundCenter);
            // Takes 38% of the reported funnel width and keeps it between 2.25 and 24 blocks.
            double visibleRadius = Mth.clamp(Math.max(2.25, satellite.visibleFunnelWidth() * 0.38), 2.25, 24.0);
            double topRadiusMax = Mth.clamp(visibleRadius * 2.05, 7.0, 36.0);
            // The top radius is at least 5 blocks and 1.22 times the visible radius, grows
            // slightly with wind, and never exceeds topRadiusMax.
            double topRadius = Mth.clamp(visibleRadius * 1.08 + windMph / 42.0, Math.max(5.0, visibleRadius * 1.22), topRadiusMax);
            double height = Mth.clamp(32.0 + windMph * 0.30 + visibleRadius * 0.58, 40.0, 96.0);
            int layerCount = Mth.clamp((int) (height / HEIGHT_PER_LAYER), 22, 72);
            // Hidden layers start here and new clouds are spawned here, so the funnel appears to
            // lower out of the cloud.
            Vec3 cloudBase = new Vec3(base.x, base.y + height, base.z);
            // Ensuring and then trimming leaves exactly layerCount layers. Removed layers take
            // their particles with them.
            ensureLayers(layerCount, cloudBase);
            trimLayers(layerCount);

            float adjustedRate = particleRate();
            // Particles are culled beyond four times the current render distance.
            float renderCull = Minecraft.getInstance().gameRenderer.getRenderDistance() * 4.0F;
            float spinBase = (float) (36.0 + windMph * 0.32);
            // Only layers up to this index carry debris: 45 mph gives 6 and 140 mph gives 20,
            // capped at layerCount.
            int lowerDebrisLayers = Mth.clamp((int) (windMph / 7.0), 6, layerCount);
            // The 18-tick head start makes the first tick already about 0.54 formed after
            // smoothstep. Formation completes 16 ticks after the funnel was first seen.
            double formation = smoothstep(Mth.clamp((lastSeenTick - firstSeenTick + 18.0) / 34.0, 0.0, 1.0));

            for (int i = 0; i < layerCount; i++) {
                VisualLayer layer = layers.get(i);
                double fraction = i / (double) Math.max(1, layerCount - 1);
                // Each layer waits until formation passes (1 - fraction) * 0.54, so the top layer
                // appears first. The bottom layer starts at formation 0.54 and is fully shown at
                // 0.74.
                double reveal = smoothstep(Mth.clamp((formation - ((1.0 - fraction) * 0.54)) / 0.20, 0.0, 1.0));
                // A hidden layer loses all its particles but keeps its slot and its last position.
                if (reveal <= 0.02) {
                    cleanup(layer.clouds, 0);
                    cleanup(layer.debris, 0);
                    continue;
                }
                // Smoothstep of the height fraction. The ring widens slowly near both ends, from
                // max(0.9, 0.22 × visibleRadius) at the bottom to topRadius at the top.
                double eased = fraction * fraction * (3.0 - 2.0 * fraction);
                double layerRadius = Mth.lerp(eased, Math.max(0.9, visibleRadius * 0.22), topRadius);
                // Sway is zero at the bottom and grows with height. Its phase moves with time and
                // the satellite id, and it leans along the direction 90 degrees from the
                // satellite's orbit angle.
                double coneLean = Math.sin(lastSeenTick * 0.035 + satellite.id() * 0.011 + fraction * Math.PI * 2.0) * visibleRadius * 0.10 * fraction;
                double leanAngle = Math.toRadians(satellite.orbitDegrees() + 90.0F);
                // Unrevealed layers sit just under the cloud base, up to 5 blocks lower for the
                // bottom layer. As reveal rises, each layer slides down to base.y + i × 1.35.
                double formedY = Mth.lerp(reveal, cloudBase.y - ((1.0 - fraction) * 5.0), base.y + i * HEIGHT_PER_LAYER);
                Vec3 target = new Vec3(base.x + Math.cos(leanAngle) * coneLean, formedY, base.z + Math.sin(leanAngle) * coneLean);
                // Moves 34% to 54% of the way to the target each tick, faster once the layer is
                // revealed.
                layer.pos = layer.pos == null ? target : layer.pos.lerp(target, 0.34 + reveal * 0.20);

                float radius = (float) layerRadius;
                float radiusMax = (float) topRadius;
                // Dividing by the top radius shrinks narrow low rings more, and the floor is 0.55.
                // For example, radius 4.6 under a top of 9.28 gives about 2.28.
                float adjustedRadius = Math.max(0.55F, radius * (radius / Math.max(1.0F, radiusMax)));
                float circumference = radius * 2.0F * (float) Math.PI;
                // Arc spacing between clouds grows when the particle setting is lower and shrinks
                // on narrow rings, never below 1.8. A top ring of radius 9.28 at full rate has
                // spacing 8.5 and circumference ≈ 58.3, so it gets 7 clouds.
                float particleSpace = Math.max(1.8F, 8.5F / adjustedRate * Mth.clamp(radius / Math.max(1.0F, radiusMax), 0.24F, 1.0F));
                int targetClouds = Mth.clamp((int) Math.ceil(circumference / particleSpace), 2, 26);
                // Partly revealed layers get a third or a half of their clouds. The lowest two
                // layers are halved again.
                if (reveal < 0.32) {
                    targetClouds = Math.max(1, targetClouds / 3);
                } else if (reveal < 0.62) {
                    targetClouds = Math.max(1, targetClouds / 2);
                }
                if (i < 2) {
                    targetClouds = Math.max(1, targetClouds / 2);
                }
                // Trims dead and surplus particles first, and then tops up to the target. A layer
                // may therefore keep up to three clouds beyond the target.
                cleanup(layer.clouds, targetClouds);
                while (layer.clouds.size() < targetClouds) {
                    // New clouds spawn at the cloud base, and positionClouds moves them to the
                    // layer centre in the same pass.
                    PivotingParticle particle = createCloud(level, cloudBase, renderCull);
                    particle.spawnAsWeatherEffect();
                    layer.clouds.add(particle);
                }

                // Works out to 2 - (i + 1) / layerCount, which lies between 1 and 2 and is largest
                // at the bottom.
                float spinSpeed = Math.max(0.72F, 1.0F - (i + 1.0F) / layerCount + 1.0F);
                // Rotation is kept in degrees and divided by the ring radius, so narrow rings turn
                // faster, while rotationSign sets the direction. At 45 mph the bottom ring of the
                // example turns about 50.4 × 1.97 / 0.65 ≈ 153 degrees per tick.
                layer.rotation += spinBase * spinSpeed * (float) rotationSign / Math.max(0.65F, adjustedRadius);
                positionClouds(layer, targetClouds, adjustedRadius, radius, radiusMax, fraction, reveal);

                // Debris appears only on well-revealed layers from index 1 to lowerDebrisLayers.
                // At full rate and 45 mph the count is 5, within a range of 3 to 12.
                int targetDebris = reveal > 0.78 && i <= lowerDebrisLayers && i >= 1
                        ? Mth.clamp((int) (4.0F * adjustedRate + windMph / 32.0), 3, 12)
                        : 0;
                cleanup(layer.debris, targetDebris);
                while (layer.debris.size() < targetDebris) {
                    PivotingParticle particle = createDebris(level, layer.pos, renderCull);
                    particle.spawnAsWeatherEffect();
                    layer.debris.add(particle);
                }
                positionDebris(layer, targetDebris, adjustedRadius);
            }
        }

        /**
         * Draws a thin, bending rope funnel whose visibility follows the vortex's own spawn and
         * expiry ticks. With intensity 0.5 and radiusFraction 0.4, the visible radius is about
         * 5.09. At 100 mph the height is 55, which gives 40 layers.
         */
        private void tickSubVortex(ClientLevel level, DynamicStormState.SubVortex vortex, Vec3 groundCenter, double windMph, double rotationSign) {
            lastSeenTick = level.getGameTime();
            if (firstSeenTick == Long.MIN_VALUE) {
                firstSeenTick = lastSeenTick;
            }
            smoothBase(level, groundCenter);

            double intensity = Mth.clamp(vortex.intensityFraction(), 0.08, 1.0);
            double visibleRadius = Mth.clamp(1.75 + vortex.radiusFraction() * 5.10 + intensity * 2.60, 2.2, 10.5);
            double height = Mth.clamp(24.0 + windMph * 0.16 + intensity * 30.0, 32.0, 78.0);
            int layerCount = Mth.clamp((int) (height / HEIGHT_PER_LAYER), 24, 58);
            Vec3 cloudBase = new Vec3(base.x, base.y + height, base.z);
            ensureLayers(layerCount, cloudBase);
            trimLayers(layerCount);

            float adjustedRate = particleRate();
            float renderCull = Minecraft.getInstance().gameRenderer.getRenderDistance() * 4.0F;
            float spinBase = (float) (52.0 + windMph * 0.44);
            // Formation is complete 20 ticks after spawn. lifeFade falls from 1 to 0 over the last
            // 48 ticks before expiry, and past expiry every layer is hidden.
            double formation = smoothstep(Mth.clamp((lastSeenTick - vortex.spawnTick() + 14.0) / 34.0, 0.0, 1.0));
            double lifeFade = smoothstep(Mth.clamp((vortex.expireTick() - lastSeenTick) / 48.0, 0.0, 1.0));
            double visibility = formation * Math.max(0.0, lifeFade);
            double orbitAngle = Math.toRadians(vortex.orbitDegrees());
            Vec3 outward = new Vec3(Math.cos(orbitAngle), 0.0, Math.sin(orbitAngle));
            // Horizontal direction perpendicular to outward, flipped by rotationSign to follow the
            // spin.
            Vec3 tangent = new Vec3(-outward.z * rotationSign, 0.0, outward.x * rotationSign);

            for (int i = 0; i < layerCount; i++) {
                VisualLayer layer = layers.get(i);
                double fraction = i / (double) Math.max(1, layerCount - 1);
                // The top reveals first again. The bottom layer starts at visibility 0.36 and is
                // fully shown at 0.64.
                double reveal = smoothstep(Mth.clamp((visibility - ((1.0 - fraction) * 0.36)) / 0.28, 0.0, 1.0));
                if (reveal <= 0.02) {
                    cleanup(layer.clouds, 0);
                    cleanup(layer.debris, 0);
                    continue;
                }

                double bendWave = Math.sin(lastSeenTick * 0.070 + vortex.id() * 0.37 + fraction * Math.PI * 2.65);
                double counterWave = Math.cos(lastSeenTick * 0.047 + vortex.id() * 0.19 + fraction * Math.PI * 4.10);
                // Bend is zero at both ends and largest at mid-height. The term added below also
                // leans the column outward in proportion to height.
                double bendAmount = Math.sin(fraction * Math.PI) * (1.65 + intensity * 8.60);
                Vec3 bend = outward.scale(bendWave * bendAmount * 0.78 + fraction * visibleRadius * 0.24)
                        .add(tangent.scale(counterWave * bendAmount * 0.62));
                // Unlike tick, layers go straight to their resting height, and their positions are
                // eased 20% to 36% per tick.
                Vec3 target = new Vec3(base.x + bend.x, base.y + fraction * height, base.z + bend.z);
                layer.pos = layer.pos == null ? target : layer.pos.lerp(target, 0.20 + reveal * 0.16);

                double ropeWave = 0.10 * Math.sin(lastSeenTick * 0.055 + fraction * Math.PI * 5.4 + vortex.id());
                // Radius is 66% to 86% of the visible radius plus a ±10% travelling wave, kept
                // between 1.05 and 1.28 times visibleRadius.
                double layerRadius = Mth.clamp(visibleRadius * (0.66 + fraction * 0.20 + ropeWave), 1.05, visibleRadius * 1.28);
                float radius = (float) layerRadius;
                // Kept at least equal to radius, so the scale ratio in positionClouds stays at or
                // below 1.
                float radiusMax = (float) Math.max(visibleRadius * 1.34, radius);
                float adjustedRadius = Math.max(0.65F, radius * 0.82F);
                float circumference = radius * 2.0F * (float) Math.PI;
                // Arc spacing is 2.25 blocks at full rate and 6.43 at minimal. A ring of radius 4
                // gets 12 clouds at full rate.
                int targetClouds = Mth.clamp((int) Math.ceil(circumference / Math.max(0.92F, 2.25F / adjustedRate)), 4, 30);
                if (reveal < 0.45) {
                    targetClouds = Math.max(2, targetClouds / 2);
                }

                cleanup(layer.clouds, targetClouds);
                while (layer.clouds.size() < targetClouds) {
                    PivotingParticle particle = createCloud(level, cloudBase, renderCull);
                    particle.spawnAsWeatherEffect();
                    layer.clouds.add(particle);
                }

                // Spin runs from 1.85 at the bottom to 1.15 at the top.
                float spinSpeed = Math.max(0.92F, 1.85F - (float) fraction * 0.70F);
                layer.rotation += spinBase * spinSpeed * (float) rotationSign / Math.max(0.55F, adjustedRadius);
                positionClouds(layer, targetClouds, adjustedRadius, radius, radiusMax, fraction, reveal);

                // Only the lower 38% of layers carry debris once reveal passes 0.58. Intensity 0.5
                // gives 8 particles.
                int targetDebris = reveal > 0.58 && fraction < 0.38 ? Mth.clamp((int) (3.0 + intensity * 10.0), 3, 14) : 0;
                cleanup(layer.debris, targetDebris);
                while (layer.debris.size() < targetDebris) {
                    PivotingParticle particle = createDebris(level, layer.pos, renderCull);
                    particle.spawnAsWeatherEffect();
                    layer.debris.add(particle);
                }
                positionDebris(layer, targetDebris, adjustedRadius);
            }
        }

        /**
         * Lays a tube roughly along the spin tangent, centred on the base, with each layer a ring
         * across the tube. For parentRadius 20, lengthFraction 1, radiusFraction 0.2 and intensity
         * 0.5, the tube is 10.4 long with radius ≈ 2.04, which gives 6 rings.
         */
        private void tickHorizontalVortex(ClientLevel level, DynamicStormState.HorizontalVortex vortex, Vec3 groundCenter, double parentRadius, double windMph, double rotationSign) {
            lastSeenTick = level.getGameTime();
            if (firstSeenTick == Long.MIN_VALUE) {
                firstSeenTick = lastSeenTick;
            }
            smoothBase(level, groundCenter);
            // The ground clamp drops the tube onto the ground; it keeps the lift of its elevated centre.
            base = new Vec3(base.x, Math.max(base.y, groundCenter.y), base.z);

            double intensity = Mth.clamp(vortex.intensityFraction(), 0.08, 1.0);
            double tubeLength = Mth.clamp(parentRadius * vortex.lengthFraction() * (0.40 + intensity * 0.24), 5.0, 32.0);
            double tubeRadius = Mth.clamp(parentRadius * vortex.radiusFraction() * (0.42 + intensity * 0.18), 0.45, 3.20);
            int layerCount = Mth.clamp((int) Math.ceil(tubeLength / 1.85), 4, 16);
            // Seeds new rings at the tube centre rather than at a cloud base, since this tube has
            // no cloud above it.
            ensureLayers(layerCount, base);
            trimLayers(layerCount);

            float adjustedRate = particleRate();
            float renderCull = Minecraft.getInstance().gameRenderer.getRenderDistance() * 4.0F;
            // Formation is complete 18 ticks after spawn, and the tube fades over the last 42
            // ticks before expiry.
            double formation = smoothstep(Mth.clamp((lastSeenTick - vortex.spawnTick() + 10.0) / 28.0, 0.0, 1.0));
            double lifeFade = smoothstep(Mth.clamp((vortex.expireTick() - lastSeenTick) / 42.0, 0.0, 1.0));
            double visibility = formation * Math.max(0.0, lifeFade);
            double orbitAngle = Math.toRadians(vortex.orbitDegrees());
            Vec3 outward = new Vec3(Math.cos(orbitAngle), 0.0, Math.sin(orbitAngle));
            Vec3 tangent = new Vec3(-outward.z * rotationSign, 0.0, outward.x * rotationSign);
            double pitch = Math.toRadians(vortex.pitchDegrees());
            // The tube axis is mostly tangent, tilted slightly outward, and raised by up to 0.12
            // according to the pitch. It is normalized before use.
            Vec3 axis = normalize(tangent.scale(0.92).add(outward.scale(0.22)).add(0.0, Math.sin(pitch) * 0.12, 0.0));
            // Horizontal unit vector perpendicular to the axis; it is one of the two ring
            // directions.
            Vec3 side = normalize(new Vec3(-axis.z, 0.0, axis.x));
            // Cross product of side and axis. Its y component is (ax² + az²) over side's length,
            // so it points upward. Rings are drawn in the side–normal plane.
            Vec3 normal = normalize(new Vec3(
                    side.y * axis.z - side.z * axis.y,
                    side.z * axis.x - side.x * axis.z,
                    side.x * axis.y - side.y * axis.x
            ));

            float spinBase = (float) (74.0 + windMph * 0.34);
            for (int i = 0; i < layerCount; i++) {
                VisualLayer layer = layers.get(i);
                double fraction = i / (double) Math.max(1, layerCount - 1);
                // Revealing spreads from the middle toward the ends. The middle ring is fully
                // shown at visibility 0.30 and the end rings at 0.51.
                double reveal = smoothstep(Mth.clamp((visibility - Math.abs(fraction - 0.5) * 0.42) / 0.30, 0.0, 1.0));
                if (reveal <= 0.02) {
                    cleanup(layer.clouds, 0);
                    cleanup(layer.debris, 0);
                    continue;
                }

                // Rings are spread evenly from -length/2 to +length/2 along the axis around the
                // base.
                double axial = (fraction - 0.5) * tubeLength;
                double rollWave = Math.sin(lastSeenTick * 0.060 + vortex.id() * 0.43 + fraction * Math.PI * 2.7);
                double liftWave = Math.cos(lastSeenTick * 0.047 + vortex.id() * 0.21 + fraction * Math.PI * 3.4);
                // Thins rings and lowers lift toward the tube ends, but never below 24% of the mid
                // value.
                double endTaper = Mth.clamp(Math.sin(fraction * Math.PI), 0.24, 1.0);
                Vec3 target = base.add(axis.scale(axial))
                        .add(outward.scale(rollWave * tubeRadius * 0.24))
                        .add(0.0, liftWave * tubeRadius * 0.08 + endTaper * tubeRadius * 0.10, 0.0);
                layer.pos = layer.pos == null ? target : layer.pos.lerp(target, 0.30 + reveal * 0.18);

                double radiusWave = 0.10 * Math.sin(lastSeenTick * 0.075 + fraction * Math.PI * 5.0 + vortex.id());
                // The mid ring of the example has radius ≈ 2.04 × 0.48 ≈ 0.98. Its circumference
                // of 6.15 divided by a spacing of 4.8 rounds up to 2 clouds.
                float radius = (float) Mth.clamp(tubeRadius * (0.44 + intensity * 0.08 + radiusWave) * (0.42 + endTaper * 0.58), 0.32, tubeRadius * 0.92);
                float circumference = radius * 2.0F * (float) Math.PI;
                int targetClouds = Mth.clamp((int) Math.ceil(circumference / Math.max(1.35F, 4.80F / adjustedRate)), 2, 7);

                cleanup(layer.clouds, targetClouds);
                while (layer.clouds.size() < targetClouds) {
                    PivotingParticle particle = createCloud(level, layer.pos == null ? base : layer.pos, renderCull);
                    particle.spawnAsWeatherEffect();
                    layer.clouds.add(particle);
                }

                // All rings turn at the same base rate, divided by the radius floored at 0.75.
                layer.rotation += spinBase * (float) rotationSign / Math.max(0.75F, radius);
                positionHorizontalClouds(layer, targetClouds, side, normal, axis, radius, reveal);
                // Debris covers only the first 62% of rings along the axis, 1 to 4 particles each,
                // on a ring 8% wider than the clouds.
                int targetDebris = reveal > 0.62 && fraction < 0.62 ? Mth.clamp((int) (1.0 + intensity * 3.0), 1, 4) : 0;
                cleanup(layer.debris, targetDebris);
                while (layer.debris.size() < targetDebris) {
                    PivotingParticle particle = createDebris(level, layer.pos, renderCull);
                    particle.spawnAsWeatherEffect();
                    layer.debris.add(particle);
                }
                positionHorizontalDebris(layer, targetDebris, side, normal, radius * 1.08F);
            }
        }

        /**
         * Returns true when there is nothing left to fade or when fade has reached zero. Fade
         * falls linearly from 1 at two missing ticks to 0 at 46. Otherwise it dims the particles,
         * advances each layer's stored rotation, and returns false.
         */
        private boolean fadeOut(long missingTicks) {
            if (layers.isEmpty()) {
                return true;
            }
            float fade = 1.0F - Mth.clamp((missingTicks - 2L) / 44.0F, 0.0F, 1.0F);
            if (fade <= 0.0F) {
                return true;
            }
            for (VisualLayer layer : layers) {
                layer.rotation += 2.2F;
                fadeParticles(layer.clouds, fade);
                fadeParticles(layer.debris, fade * 0.78F);
            }
            return false;
        }

        private static void fadeParticles(List<PivotingParticle> particles, float fade) {
            for (PivotingParticle particle : particles) {
                if (particle == null || !particle.isAlive()) {
                    continue;
                }
                // Alpha scales with the fade from 0.88 down to 0, and the scale grows 0.6% per
                // call (capped at 64), so clouds swell as they vanish.
                float fadedAlpha = Mth.clamp(0.88F * fade, 0.0F, 0.88F);
                particle.setAlpha(fadedAlpha);
                particle.setFullAlphaTarget(fadedAlpha);
                particle.setScale(Mth.clamp(particle.getScale() * 1.006F, 0.05F, 64.0F));
            }
        }

        /**
         * Eases the base toward the target like a damped spring. It snaps straight to the target
         * on first use and after a horizontal jump of more than 64 blocks, keeping y no lower than
         * the target and no lower than 1.5 below the old base.
         */
        private void smoothBase(ClientLevel level, Vec3 target) {
            if (base == null) {
                base = target;
                baseVelocity = Vec3.ZERO;
                clampBaseToGround(level);
                return;
            }
            double horizontalDistanceSqr = (base.x - target.x) * (base.x - target.x)
                    + (base.z - target.z) * (base.z - target.z);
            if (horizontalDistanceSqr > 64.0 * 64.0) {
                base = new Vec3(target.x, Math.max(target.y, base.y - 1.5), target.z);
                baseVelocity = Vec3.ZERO;
                clampBaseToGround(level);
                return;
            }

            Vec3 delta = target.subtract(base);
            // Within 0.03 blocks of the target the base stays put and the leftover velocity
            // decays.
            if (delta.lengthSqr() < 0.03 * 0.03) {
                baseVelocity = baseVelocity.scale(0.45);
                return;
            }

            // Ease toward the target and clamp vertical corrections so the base cannot dart.
            double verticalDelta = Mth.clamp(delta.y, -2.5, 4.0);
            Vec3 clampedDelta = new Vec3(delta.x, verticalDelta, delta.z);
            // Keeps 64% of the old velocity and adds 18% of the remaining distance. From rest with
            // 10 blocks to go, the first step is 1.8 blocks, well under the 5.2 cap.
            baseVelocity = baseVelocity.scale(0.64).add(clampedDelta.scale(0.18));

            // Cap the horizontal step relative to the remaining distance.
            double speed = baseVelocity.horizontalDistance();
            double maxStep = Mth.clamp(delta.horizontalDistance() * 0.72, 0.35, 5.2);
            if (speed > maxStep && speed > 0.00001) {
                baseVelocity = new Vec3(baseVelocity.x / speed * maxStep, baseVelocity.y, baseVelocity.z / speed * maxStep);
            }
            // Vertical movement per call is limited to between 0.45 down and 0.75 up.
            baseVelocity = new Vec3(baseVelocity.x, Mth.clamp(baseVelocity.y, -0.45, 0.75), baseVelocity.z);
            base = base.add(baseVelocity);

            // The base never sinks more than 0.18 below the target, and any downward velocity is
            // dropped when it hits that floor.
            if (base.y < target.y - 0.18) {
                base = new Vec3(base.x, target.y - 0.18, base.z);
                baseVelocity = new Vec3(baseVelocity.x, Math.max(0.0, baseVelocity.y), baseVelocity.z);
            }
            // Whenever a surface is found, this leaves base.y between 0.42 and 0.47 above that
            // block, overriding the vertical easing above.
            clampBaseToGround(level);
        }

        private void clampBaseToGround(ClientLevel level) {
            if (level == null || base == null) {
                return;
            }
            // A null result leaves the base height as the easing left it.
            BlockPos ground = BlockGrabSafety.vortexGroundSurface(level, BlockPos.containing(base));
            if (ground == null) {
                return;
            }

            // Both above and below the band, y is set to groundY. Velocity keeps only the
            // component that moves back toward the surface.
            double groundY = ground.getY() + 0.42;
            if (base.y < groundY) {
                base = new Vec3(base.x, groundY, base.z);
                baseVelocity = new Vec3(baseVelocity.x, Math.max(0.0, baseVelocity.y), baseVelocity.z);
            } else if (base.y > groundY + 0.05) {
                base = new Vec3(base.x, groundY, base.z);
                baseVelocity = new Vec3(baseVelocity.x, Math.min(0.0, baseVelocity.y), baseVelocity.z);
            }
        }

        /**
         * Converts the client particle setting into a count multiplier: 0.35 for minimal, 0.65 for
         * decreased, and 1 otherwise.
         */
        private static float particleRate() {
            ParticleStatus status = Minecraft.getInstance().options.particles().get();
            if (status == ParticleStatus.MINIMAL) {
                return 0.35F;
            }
            if (status == ParticleStatus.DECREASED) {
                return 0.65F;
            }
            return 1.0F;
        }

        /**
         * Computes 3x² - 2x³ on input clamped to 0..1. It maps 0, 0.5 and 1 to themselves and is
         * flat at both ends, which softens every ramp that uses it.
         */
        private static double smoothstep(double value) {
            double clamped = Mth.clamp(value, 0.0, 1.0);
            return clamped * clamped * (3.0 - 2.0 * clamped);
        }

        /**
         * Appends new layers at the top end and leaves existing layers and their positions
         * unchanged.
         */
        private void ensureLayers(int layerCount, Vec3 basePos) {
            while (layers.size() < layerCount) {
                layers.add(new VisualLayer(basePos));
            }
        }

        /**
         * Removes the particles of every layer past layerCount before dropping those layers from
         * the end of the list.
         */
        private void trimLayers(int layerCount) {
            for (int i = layerCount; i < layers.size(); i++) {
                layers.get(i).remove();
            }
            while (layers.size() > layerCount) {
                layers.remove(layers.size() - 1);
            }
        }

        /**
         * Drops dead particles, or every particle when targetCount is zero or below. It then trims
         * from the end down to targetCount + 3. For example, 10 live particles with a target of 5
         * lose the last 2.
         */
        private static void cleanup(List<PivotingParticle> particles, int targetCount) {
            Iterator<PivotingParticle> iterator = particles.iterator();
            while (iterator.hasNext()) {
                PivotingParticle particle = iterator.next();
                if (!particle.isAlive() || targetCount <= 0) {
                    particle.remove();
                    iterator.remove();
                }
            }
            int maxLive = Math.max(0, targetCount + 3);
            while (particles.size() > maxLive) {
                PivotingParticle particle = particles.remove(particles.size() - 1);
                particle.remove();
            }
        }

        /**
         * Spreads the layer's clouds at even angles offset by the layer rotation, and counts
         * surplus particles so they are spaced too. Each particle sits at the layer centre with a
         * pivot of adjustedRadius turned by that angle. The previous pivot and pivot rotation
         * carry over from the last tick.
         */
        private static void positionClouds(VisualLayer layer, int count, float adjustedRadius, float radius, float radiusMax, double fraction, double reveal) {
            if (count <= 0) {
                return;
            }
            float spacing = 360.0F / Math.max(count, layer.clouds.size());
            int index = 0;
            for (PivotingParticle particle : layer.clouds) {
                float rot = spacing * index + layer.rotation;
                particle.setPivotRotPrev(particle.getPivotRot());
                particle.setPivotRot(new Vec3(0.0, rot, 0.0));

                particle.setPivotPrev(particle.getPivot());
                particle.setPivot(new Vec3(0.0, adjustedRadius, 0.0));

                Vec3 pivotedPosition = particle.getPivotedPosition(0.0F);
                double vecX = -pivotedPosition.x;
                double vecZ = -pivotedPosition.z;
                particle.prevRotationYaw = particle.rotationYaw;
                // Faces the particle along the bearing from its pivoted point back toward the
                // centre. A fixed offset from its entity id then tilts it by between -45 and +44
                // degrees.
                particle.rotationYaw = -(float) (Mth.atan2(vecZ, vecX) * 180.0D / Math.PI) + 90.0F;
                particle.rotationYaw -= (float) ((particle.getEntityId() % 90) - 45);
                particle.rotationPitch = -30.0F;
                // When yaw crosses from negative to positive, 360 is added to the previous yaw so
                // the two values stay on the same side of the wrap.
                if (particle.rotationYaw > 0.0F && particle.prevRotationYaw < 0.0F) {
                    particle.prevRotationYaw = particle.prevRotationYaw + 360.0F;
                }

                particle.setPosition(layer.pos.x, layer.pos.y, layer.pos.z);
                particle.setPrevPosX(particle.getPosX());
                particle.setPrevPosY(particle.getPosY());
                particle.setPrevPosZ(particle.getPosZ());

                float formedScale = (float) (0.45 + reveal * 0.55);
                // A mid-height ring at half the top radius, fully revealed, gets scale 3.125 +
                // 1.675 = 4.8, within a range of 1.55 to 13.5.
                particle.setScale((float) Mth.clamp((6.25F * (radius / Math.max(1.0F, radiusMax)) + fraction * 3.35F) * formedScale, 1.55F, 13.5));
                float alpha = Mth.clamp(0.46F + 0.48F * (float) reveal, 0.20F, 0.94F);
                particle.setAlpha(alpha);
                particle.setFullAlphaTarget(alpha);
                // Holding age just past the fade-in keeps the particle fully faded in, and it
                // never ages toward its 25000-tick maximum.
                if (particle.getAge() > particle.getTicksFadeInMax() + 1) {
                    particle.setAge((int) particle.getTicksFadeInMax() + 1);
                }
                index++;
            }
        }

        /**
         * Debris rings use the same even spacing as clouds. Each pivot radius is scaled by 0.45 to
         * just under 1.2, according to its entity id, and pushed 0.9 further out.
         */
        private static void positionDebris(VisualLayer layer, int count, float adjustedRadius) {
            if (count <= 0) {
                return;
            }
            float spacing = 360.0F / Math.max(count, layer.debris.size());
            int index = 0;
            for (PivotingParticle particle : layer.debris) {
                float radAdj = (particle.getEntityId() % Math.max(1, count)) / (float) Math.max(1, count);
                radAdj = 0.45F + radAdj * 0.75F;
                float rot = spacing * index + layer.rotation;
                particle.setPivotRotPrev(particle.getPivotRot());
                particle.setPivotRot(new Vec3(0.0, rot, 0.0));

                particle.setPivotPrev(particle.getPivot());
                particle.setPivot(new Vec3(0.0, adjustedRadius * radAdj + 0.90F, 0.0));

                particle.prevRotationYaw = particle.rotationYaw;
                particle.rotationYaw += 6.0F;
                particle.rotationPitch = -30.0F;

                particle.setPosition(layer.pos.x, layer.pos.y, layer.pos.z);
                particle.setPrevPosX(particle.getPosX());
                particle.setPrevPosY(particle.getPosY());
                particle.setPrevPosZ(particle.getPosZ());
                particle.setScale(1.15F);
                if (particle.getAge() > particle.getTicksFadeInMax() + 1) {
                    particle.setAge((int) particle.getTicksFadeInMax() + 1);
                }
                particle.setGravity(0.0F);
                index++;
            }
        }

        /**
         * Places clouds directly in world space on a circle in the side–normal plane around the
         * layer centre. The previous position is saved before moving, so motion carries between
         * ticks. Yaw follows the tube axis with a ±18 degree spread by index, and pitch follows
         * the ring angle up to ±55 degrees.
         */
        private static void positionHorizontalClouds(VisualLayer layer, int count, Vec3 side, Vec3 normal, Vec3 axis, float radius, double reveal) {
            if (count <= 0 || layer.pos == null) {
                return;
            }

            float spacing = 360.0F / Math.max(count, layer.clouds.size());
            int index = 0;
            for (PivotingParticle particle : layer.clouds) {
                double radians = Math.toRadians(spacing * index + layer.rotation);
                Vec3 radial = side.scale(Math.cos(radians)).add(normal.scale(Math.sin(radians)));
                Vec3 pos = layer.pos.add(radial.scale(radius));

                particle.setPrevPosX(particle.getPosX());
                particle.setPrevPosY(particle.getPosY());
                particle.setPrevPosZ(particle.getPosZ());
                particle.setPosition(pos.x, pos.y, pos.z);
                particle.prevRotationYaw = particle.rotationYaw;
                particle.rotationYaw = (float) (Mth.atan2(axis.z, axis.x) * 180.0D / Math.PI) - 90.0F + (index % 3 - 1) * 18.0F;
                particle.rotationPitch = (float) (Math.sin(radians) * 55.0);
                particle.setScale((float) Mth.clamp(radius * (1.08 + reveal * 0.30), 0.85, 5.20));
                float alpha = Mth.clamp(0.50F + 0.38F * (float) reveal, 0.20F, 0.88F);
                particle.setAlpha(alpha);
                particle.setFullAlphaTarget(alpha);
                if (particle.getAge() > particle.getTicksFadeInMax() + 1) {
                    particle.setAge((int) particle.getTicksFadeInMax() + 1);
                }
                index++;
            }
        }

        /**
         * Same circle as the horizontal clouds, but turning 1.22 times as fast, with a steady
         * tumble added to yaw and pitch.
         */
        private static void positionHorizontalDebris(VisualLayer layer, int count, Vec3 side, Vec3 normal, float radius) {
            if (count <= 0 || layer.pos == null) {
                return;
            }

            float spacing = 360.0F / Math.max(count, layer.debris.size());
            int index = 0;
            for (PivotingParticle particle : layer.debris) {
                double radians = Math.toRadians(spacing * index + layer.rotation * 1.22F);
                Vec3 radial = side.scale(Math.cos(radians)).add(normal.scale(Math.sin(radians)));
                Vec3 pos = layer.pos.add(radial.scale(radius));

                particle.setPrevPosX(particle.getPosX());
                particle.setPrevPosY(particle.getPosY());
                particle.setPrevPosZ(particle.getPosZ());
                particle.setPosition(pos.x, pos.y, pos.z);
                particle.rotationYaw += 8.0F;
                particle.rotationPitch += 11.0F;
                particle.setScale(1.0F);
                particle.setGravity(0.0F);
                if (particle.getAge() > particle.getTicksFadeInMax() + 1) {
                    particle.setAge((int) particle.getTicksFadeInMax() + 1);
                }
                index++;
            }
        }

        /**
         * Creates a motionless, long-lived cloud with an 18-tick fade-in. Brightness is drawn
         * between 0.34 and 0.79, and the blue channel is set 0.04 above red and green.
         */
        private static PivotingParticle createCloud(ClientLevel level, Vec3 pos, float renderCull) {
            PivotingParticle particle = new PivotingParticle(level, pos.x, pos.y, pos.z, 0.0, 0.0, 0.0, ParticleRegistry.cloud256);
            particle.setMaxAge(25_000);
            particle.setTicksFadeInMax(18.0F);
            particle.setParticleSpeed(0.0, 0.0, 0.0);

            float baseBright = 0.34F;
            float finalBright = Math.min(1.0F, baseBright + level.random.nextFloat() * 0.45F);
            particle.setColor(finalBright - 0.14F, finalBright - 0.14F, finalBright - 0.10F);

            particle.setAlpha(0.78F);
            particle.setFullAlphaTarget(0.78F);
            particle.setGravity(0.0F);
            particle.isTransparent = true;
            particle.renderOrder = 1;
            particle.rotationYaw = level.random.nextFloat() * 360.0F;
            particle.setRenderDistanceCull(renderCull);
            return particle;
        }

        /**
         * A vector shorter than 0.00001 becomes the +X unit vector instead of being divided by a
         * near-zero length.
         */
        private static Vec3 normalize(Vec3 vector) {
            double length = vector.length();
            if (length < 0.00001) {
                return new Vec3(1.0, 0.0, 0.0);
            }
            return vector.scale(1.0 / length);
        }

        /**
         * Picks one of three debris sprites with equal chance. The tint is brownish, with green at
         * 0.88 and blue at 0.72 of red. The particle has no gravity and is not killed on
         * collision.
         */
        private static PivotingParticle createDebris(ClientLevel level, Vec3 pos, float renderCull) {
            TextureAtlasSprite sprite = switch (level.random.nextInt(3)) {
                case 1 -> ParticleRegistry.debris_2;
                case 2 -> ParticleRegistry.debris_3;
                default -> ParticleRegistry.debris_1;
            };
            PivotingParticle particle = new PivotingParticle(level, pos.x, pos.y, pos.z, 0.0, 0.0, 0.0, sprite);
            particle.setMaxAge(25_000);
            particle.setTicksFadeInMax(14.0F);
            particle.setParticleSpeed(0.0, 0.0, 0.0);
            particle.setFacePlayer(false);
            particle.spinFast = true;
            particle.isTransparent = true;
            particle.rotationYaw = level.random.nextInt(360);
            particle.rotationPitch = level.random.nextInt(360);
            particle.setGravity(0.0F);

            float brightnessMulti = 0.55F + level.random.nextFloat() * 0.36F;
            particle.setColor(brightnessMulti, brightnessMulti * 0.88F, brightnessMulti * 0.72F);
            particle.aboveGroundHeight = 0.5;
            particle.collisionSpeedDampen = false;
            particle.bounceSpeed = 0.03;
            particle.bounceSpeedAhead = 0.03;
            particle.setKillOnCollide(false);
            particle.windWeight = 5.0F;
            particle.setRenderDistanceCull(renderCull);
            return particle;
        }

        /**
         * Removes every particle and layer. A later tick rebuilds the layers from scratch.
         */
        private void remove() {
            for (VisualLayer layer : layers) {
                layer.remove();
            }
            layers.clear();
        }
    }

    /**
     * One ring of a funnel: a centre, an accumulated rotation in degrees, and the cloud and debris
     * particles it owns.
     */
    private static final class VisualLayer {
        private Vec3 pos;
        private float rotation;
        private final List<PivotingParticle> clouds = new ArrayList<>();
        private final List<PivotingParticle> debris = new ArrayList<>();

        private VisualLayer(Vec3 pos) {
            this.pos = pos;
        }

        /**
         * Removes every owned particle before emptying both lists, so nothing stays alive without
         * being tracked.
         */
        private void remove() {
            for (PivotingParticle particle : clouds) {
                particle.remove();
            }
            for (PivotingParticle particle : debris) {
                particle.remove();
            }
            clouds.clear();
            debris.clear();
        }
    }
}
