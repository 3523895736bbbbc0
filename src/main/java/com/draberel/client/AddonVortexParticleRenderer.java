/*
 * Drives the client-side cloud particles for dust devils and the three vortex kinds detected by
 * type checks: waterspouts, landspouts and gustnadoes. Each tick call finds or creates a visual
 * keyed by entity id in a static map. That visual rebuilds, once per game tick, a bottom-to-top
 * stack of layers of pivoting cloud and darker core particles. Their count, radius, height, spin,
 * lean, scale, alpha and colour depend on the vortex kind, its wind and radius, the ground block
 * and the particle setting. cleanup must be called with the game time so visuals not ticked for
 * more than two ticks fade out and are then removed, and clear removes every particle at once. The
 * map and all particle lists are plain shared collections with no synchronization.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.weather.BlockGrabSafety;
import com.draberel.weather.DustDevilEntity;
import com.draberel.weather.GustnadoEntity;
import com.draberel.weather.LandspoutEntity;
import com.draberel.weather.WaterspoutEntity;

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
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class AddonVortexParticleRenderer {
    /**
     * Keyed by entity id; entries are added only by tick and dropped only by cleanup after their
     * fade ends or by clear, and each dropped entry has its particles removed from the world
     * first.
     */
    private static final Map<Integer, VortexVisual> VISUALS = new HashMap<>();

    private AddonVortexParticleRenderer() {
    }

    /**
     * Does nothing when the visuals or extended-rendering config is off, the entity is null or
     * removed, the cloud256 sprite is not registered yet, the game is paused, or the entity is not
     * in a client level.
     */
    public static void tick(DustDevilEntity entity, float partialTick) {
        if (!Config.VISUALS_ENABLED.get() || !Config.EXTENDED_RENDERING_ENABLED.get()
            || entity == null || entity.isRemoved() || ParticleRegistry.cloud256 == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isPaused()) {
            return;
        }
        if (!(entity.level() instanceof ClientLevel level)) {
            return;
        }

        // The kind is recomputed on every call and handed to the visual, so a visual created for
        // one kind notices a change in its own tick.
        VortexKind kind = VortexKind.forEntity(entity);
        VortexVisual visual = VISUALS.computeIfAbsent(entity.getId(), id -> new VortexVisual(kind));
        visual.tick(level, entity, kind, partialTick);
    }

    /**
     * A visual seen at tick 100 is skipped at 101 and 102 (difference up to 2) and starts fading
     * at 103; when fadeTick reports the fade is over, its particles are removed and the entry is
     * dropped through the iterator so the map is not modified mid-iteration.
     */
    public static void cleanup(long gameTime) {
        Iterator<Map.Entry<Integer, VortexVisual>> iterator = VISUALS.entrySet().iterator();
        while (iterator.hasNext()) {
            VortexVisual visual = iterator.next().getValue();
            if (gameTime - visual.lastSeenTick <= 2L) {
                continue;
            }
            if (visual.fadeTick(gameTime)) {
                visual.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Removes every particle and forgets all visuals immediately, whether or not they are fading.
     */
    public static void clear() {
        for (VortexVisual visual : VISUALS.values()) {
            visual.remove();
        }
        VISUALS.clear();
    }

    private enum VortexKind {
        DUST_DEVIL,
        GUSTNADO,
        LANDSPOUT,
        WATERSPOUT;

        /**
         * The first matching subtype wins, and any other DustDevilEntity, including the base type,
         * counts as DUST_DEVIL.
         */
        private static VortexKind forEntity(DustDevilEntity entity) {
            if (entity instanceof WaterspoutEntity) {
                return WATERSPOUT;
            }
            if (entity instanceof LandspoutEntity) {
                return LANDSPOUT;
            }
            if (entity instanceof GustnadoEntity) {
                return GUSTNADO;
            }
            return DUST_DEVIL;
        }

        /**
         * Funnel-like kinds get slower base smoothing, slower and smaller vertical roll, a steeper
         * particle pitch, and no trimming of clouds in the upper layers.
         */
        private boolean funnelLike() {
            return this == LANDSPOUT || this == WATERSPOUT;
        }
    }

    /**
     * Holds one entity's layers, ordered bottom to top, plus the smoothed base point and the last
     * horizontal heading, which drives both the lean while alive and the drift while fading.
     */
    private static final class VortexVisual {
        private final List<VisualLayer> layers = new ArrayList<>();
        private VortexKind lastKind;
        private Vec3 base;
        /**
         * Written on every tick call and read by cleanup to decide when fading begins.
         */
        private long lastSeenTick;
        /**
         * Lets geometry update only once per game tick even if tick is called on several frames
         * within that tick.
         */
        private long lastUpdateTick = Long.MIN_VALUE;
        private long fadeStartTick = Long.MIN_VALUE;
        private Vec3 lastMotion = Vec3.ZERO;
        private boolean fading;

        private VortexVisual(VortexKind kind) {
            this.lastKind = kind;
        }

        /**
         * lastSeenTick is refreshed and any fade is cancelled before the once-per-tick guard, so a
         * fading visual revives on the first call even if its geometry was already updated this
         * tick.
         */
        private void tick(ClientLevel level, DustDevilEntity entity, VortexKind kind, float partialTick) {
            long gameTime = level.getGameTime();
            this.lastSeenTick = gameTime;
            this.fading = false;
            this.fadeStartTick = Long.MIN_VALUE;
            if (this.lastUpdateTick == gameTime) {
                return;
            }
            this.lastUpdateTick = gameTime;

            // A kind change removes every layer, so ensureLayers rebuilds them from scratch below.
            if (kind != this.lastKind) {
                this.remove();
                this.lastKind = kind;
            }

            Vec3 entityMotion = entity.getDeltaMovement();
            // Only real horizontal motion replaces the stored heading, so a stopped vortex keeps
            // leaning and drifting along its last direction.
            if (entityMotion != null && entityMotion.horizontalDistanceSqr() > 1.0e-6D) {
                this.lastMotion = new Vec3(entityMotion.x, 0.0D, entityMotion.z);
            }

            Vec3 targetBase = visualBase(level, entity, kind, partialTick);
            // First tick snaps to the target; afterwards the base moves 55% (or 42% for funnels)
            // of the way each tick, e.g. x 0 toward 10 gives 5.5, then 7.975 for a dust devil.
            this.base = this.base == null ? targetBase : this.base.lerp(targetBase, kind.funnelLike() ? 0.42D : 0.55D);

            // Wind is floored at 12 and radius at 1 so the shape formulas never work from zero or
            // negative inputs.
            double wind = Math.max(12.0D, entity.maxWindMph());
            double rawRadius = Math.max(1.0D, entity.radius());
            double height = heightFor(kind, rawRadius, wind);
            int layerCount = layerCountFor(kind, height);
            // Adding missing layers and then trimming surplus ones leaves exactly layerCount
            // layers; new layers start at the current base.
            this.ensureLayers(layerCount, this.base);
            this.trimLayers(layerCount);

            float particleRate = particleRate();
            float renderCull = Minecraft.getInstance().gameRenderer.getRenderDistance() * 4.0F;
            // Samples the block just below the smoothed base, which only affects dust devil
            // colours.
            SurfaceTone surfaceTone = SurfaceTone.from(level, BlockPos.containing(this.base.x, this.base.y - 0.75D, this.base.z), kind);
            // Entity id parity fixes the spin direction, so it stays the same for the whole life
            // of the vortex.
            float rotationSign = (entity.getId() & 1) == 0 ? 1.0F : -1.0F;
            float spinBase = spinBaseFor(kind, wind);

            for (int i = 0; i < layerCount; i++) {
                VisualLayer layer = this.layers.get(i);
                // Maps layers to 0 at the bottom and 1 at the top, e.g. with 20 layers layer 1 is
                // 1/19 ≈ 0.053; a single layer gets 0 instead of dividing by zero.
                double fraction = layerCount <= 1 ? 0.0D : (double) i / (double) (layerCount - 1);
                double targetY = this.base.y + fraction * height;
                double layerRadius = radiusFor(kind, rawRadius, wind, fraction);
                Vec3 shear = shearOffset(kind, this.lastMotion, fraction, height);
                Vec3 layerTarget = new Vec3(
                    this.base.x + shear.x,
                    targetY + verticalRoll(level, i, fraction, kind),
                    this.base.z + shear.z
                );
                // Each layer eases halfway toward its target per tick, smoothing both shear
                // changes and the roll.
                layer.pos = layer.pos == null ? layerTarget : layer.pos.lerp(layerTarget, 0.5D);

                int targetClouds = targetClouds(kind, layerRadius, fraction, particleRate);
                // Dead or surplus particles are dropped first, then the loop tops up, so after it
                // the list holds between the target and the target plus two.
                cleanup(layer.clouds, targetClouds);
                while (layer.clouds.size() < targetClouds) {
                    PivotingParticle particle = createCloud(level, layer.pos, renderCull, surfaceTone, false);
                    particle.spawnAsWeatherEffect();
                    layer.clouds.add(particle);
                }

                int targetCore = targetCore(kind, fraction, particleRate, surfaceTone);
                cleanup(layer.core, targetCore);
                while (layer.core.size() < targetCore) {
                    PivotingParticle particle = createCloud(level, layer.pos, renderCull, surfaceTone, true);
                    particle.spawnAsWeatherEffect();
                    layer.core.add(particle);
                }

                // Rotation accumulates per tick; the core ring below orbits at 48% of the cloud
                // radius but never closer than 0.35.
                layer.rotation += spinStepFor(kind, spinBase, (float) layerRadius, rotationSign);
                positionParticles(layer.clouds, layer, (float) layerRadius, fraction, kind, surfaceTone, false);
                positionParticles(layer.core, layer, (float) Math.max(0.35D, layerRadius * 0.48D), fraction, kind, surfaceTone, true);
            }
        }

        /**
         * Returns true when there is nothing to fade or the fade has ended. The first call records
         * the start, and fade then falls linearly from 1 to 0 over the kind's duration; e.g. a
         * dust devil 47 ticks into its 95-tick fade has fade ≈ 0.505.
         */
        private boolean fadeTick(long gameTime) {
            if (this.layers.isEmpty()) {
                return true;
            }
            if (!this.fading) {
                this.fading = true;
                this.fadeStartTick = gameTime;
            }

            long age = Math.max(0L, gameTime - this.fadeStartTick);
            long duration = fadeDuration(this.lastKind);
            float fade = 1.0F - Mth.clamp((float) age / (float) duration, 0.0F, 1.0F);
            if (fade <= 0.0F) {
                return true;
            }

            // Drift is the unit heading scaled to 0.075 per tick for gustnadoes and 0.032
            // otherwise; with no stored heading, layers only rise.
            Vec3 drift = this.lastMotion.horizontalDistanceSqr() > 1.0e-6D
                ? new Vec3(this.lastMotion.x, 0.0D, this.lastMotion.z).normalize().scale(this.lastKind == VortexKind.GUSTNADO ? 0.075D : 0.032D)
                : Vec3.ZERO;
            // Fading uses a fixed spin per tick instead of the wind-based step, with the core
            // turning 25% faster below.
            float spin = this.lastKind == VortexKind.GUSTNADO ? 4.4F : this.lastKind == VortexKind.DUST_DEVIL ? 3.1F : 2.2F;
            for (VisualLayer layer : this.layers) {
                if (layer.pos != null) {
                    layer.pos = layer.pos.add(drift.x, this.lastKind == VortexKind.GUSTNADO ? 0.01D : 0.025D, drift.z);
                }
                layer.rotation += spin;
                fadeParticles(layer.clouds, layer, spin, fade);
                fadeParticles(layer.core, layer, spin * 1.25F, fade);
            }
            return false;
        }

        /**
         * Skips null or dead particles. Each particle keeps turning from its own last angle, snaps
         * to its layer's drifting position and grows 0.6% per tick within 0.05 to 64. Alpha is
         * replaced by 0.88 times fade, ignoring the per-kind alpha used while alive.
         */
        private static void fadeParticles(List<PivotingParticle> particles, VisualLayer layer, float spin, float fade) {
            for (PivotingParticle particle : particles) {
                if (particle == null || !particle.isAlive()) {
                    continue;
                }

                Vec3 previousRot = particle.getPivotRot();
                // A particle without a stored rotation starts from the layer's rotation.
                float rot = previousRot == null ? layer.rotation : (float) previousRot.y + spin;
                particle.setPivotRotPrev(previousRot == null ? new Vec3(0.0D, rot, 0.0D) : previousRot);
                particle.setPivotRot(new Vec3(0.0D, rot, 0.0D));
                // Copying the current position into the previous one before moving lets the
                // renderer interpolate between the old and new spot.
                particle.setPrevPosX(particle.getPosX());
                particle.setPrevPosY(particle.getPosY());
                particle.setPrevPosZ(particle.getPosZ());
                if (layer.pos != null) {
                    particle.setPosition(layer.pos.x, layer.pos.y, layer.pos.z);
                }
                particle.setScale(Mth.clamp(particle.getScale() * 1.006F, 0.05F, 64.0F));

                float fadedAlpha = Mth.clamp(0.88F * fade, 0.0F, 0.88F);
                particle.setAlpha(fadedAlpha);
                particle.setFullAlphaTarget(fadedAlpha);
            }
        }

        /**
         * Fade lengths in game ticks; funnels vanish fastest.
         */
        private static long fadeDuration(VortexKind kind) {
            return switch (kind) {
                case GUSTNADO -> 116L;
                case DUST_DEVIL -> 95L;
                case LANDSPOUT, WATERSPOUT -> 45L;
            };
        }

        /**
         * Degrees-per-tick numerator before damping by layer radius in spinStepFor.
         */
        private static float spinBaseFor(VortexKind kind, double wind) {
            return switch (kind) {
                case DUST_DEVIL -> (float) (24.0D + wind * 0.28D);
                case GUSTNADO -> (float) (22.0D + wind * 0.24D);
                case LANDSPOUT -> (float) (36.0D + wind * 0.30D);
                case WATERSPOUT -> (float) (42.0D + wind * 0.38D);
            };
        }

        private static float spinRadiusDamping(VortexKind kind, float radius) {
            return switch (kind) {
                case LANDSPOUT -> Math.max(1.05F, radius * 0.78F + 0.45F);
                case WATERSPOUT -> Math.max(1.15F, radius * 0.72F + 0.45F);
                case GUSTNADO, DUST_DEVIL -> Math.max(0.65F, radius + 0.35F);
            };
        }

        /**
         * Wider layers turn fewer degrees per tick: a dust devil with wind 50 has base 38; radius
         * 3 gives damping 3.35 and 11.3, clamped to 7.0, while radius 9 gives 38/9.35 ≈ 4.06. The
         * step never drops below 1.2, and its sign sets the direction.
         */
        private static float spinStepFor(VortexKind kind, float spinBase, float radius, float rotationSign) {
            float rawStep = spinBase / spinRadiusDamping(kind, radius);
            return Mth.clamp(rawStep, 1.2F, maxSpinStepFor(kind)) * rotationSign;
        }

        private static float maxSpinStepFor(VortexKind kind) {
            return switch (kind) {
                case LANDSPOUT -> 7.2F;
                case WATERSPOUT -> 8.5F;
                case GUSTNADO -> 5.8F;
                case DUST_DEVIL -> 7.0F;
            };
        }

        /**
         * Interpolates between the previous and current entity position with partialTick. Since
         * tick updates once per game tick, the first frame's partialTick is the one used. With no
         * ground surface found, the entity's own y stands in, and the result is never lower than
         * the entity.
         */
        private static Vec3 visualBase(ClientLevel level, DustDevilEntity entity, VortexKind kind, float partialTick) {
            double x = Mth.lerp(partialTick, entity.xo, entity.getX());
            double y = Mth.lerp(partialTick, entity.yo, entity.getY());
            double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
            var ground = BlockGrabSafety.vortexGroundSurface(level, BlockPos.containing(x, y, z));
            double groundY = ground == null ? y : ground.getY();
            double offset = switch (kind) {
                case DUST_DEVIL -> 0.22D;
                case GUSTNADO -> 0.30D;
                // Landspouts sit at least 5.5 blocks above ground, more for radii over about 7.6.
                case LANDSPOUT -> Math.max(5.5D, entity.radius() * 0.72D);
                case WATERSPOUT -> 0.45D + waterspoutLiftOffset(entity);
            };
            return new Vec3(x, Math.max(y, groundY + offset), z);
        }

        /**
         * Zero until the last 600 life ticks, then eases up to clamp(12 + 1.45·radius, 14, 30);
         * e.g. 300 ticks left and radius 4 give progress 0.5, smoothstep 0.5, and a lift of 0.5 ×
         * 17.8 = 8.9.
         */
        private static double waterspoutLiftOffset(DustDevilEntity entity) {
            int remaining = entity.lifeTicksRemaining();
            if (remaining > 600) {
                return 0.0D;
            }
            double liftProgress = 1.0D - Mth.clamp(remaining / 600.0D, 0.0D, 1.0D);
            return smoothstep(liftProgress) * Mth.clamp(12.0D + entity.radius() * 1.45D, 14.0D, 30.0D);
        }

        /**
         * Sums a base, wind and radius term, then clamps per kind; e.g. a dust devil with wind 50
         * and radius 3 gets 28 + 23 + 6.6 = 57.6, which layerCountFor turns into 57.6 / 1.75 → 32
         * layers.
         */
        private static double heightFor(VortexKind kind, double radius, double wind) {
            return switch (kind) {
                case DUST_DEVIL -> Mth.clamp(28.0D + wind * 0.46D + radius * 2.2D, 40.0D, 100.0D);
                case GUSTNADO -> Mth.clamp(11.0D + wind * 0.17D + radius * 1.75D, 15.0D, 38.0D);
                case LANDSPOUT -> Mth.clamp(36.0D + wind * 0.42D + radius * 1.5D, 42.0D, 96.0D);
                case WATERSPOUT -> Mth.clamp(32.0D + wind * 0.32D + radius * 1.2D, 40.0D, 80.0D);
            };
        }

        /**
         * Truncates height over a per-kind spacing, then clamps, so very short or tall vortices
         * still get a bounded number of layers.
         */
        private static int layerCountFor(VortexKind kind, double height) {
            return switch (kind) {
                case DUST_DEVIL -> Mth.clamp((int) (height / 1.75D), 20, 48);
                case GUSTNADO -> Mth.clamp((int) (height / 1.15D), 14, 34);
                case LANDSPOUT -> Mth.clamp((int) (height / 1.55D), 22, 54);
                case WATERSPOUT -> Mth.clamp((int) (height / 1.35D), 24, 48);
            };
        }

        private static double radiusFor(VortexKind kind, double baseRadius, double wind, double fraction) {
            double eased = smoothstep(fraction);
            return switch (kind) {
                case DUST_DEVIL -> dustDevilRadius(baseRadius, wind, fraction);
                case GUSTNADO -> gustnadoRadius(baseRadius, wind, fraction);
                case LANDSPOUT -> landspoutRadius(baseRadius, wind, fraction, eased);
                case WATERSPOUT -> waterspoutRadius(baseRadius, wind, fraction, eased);
            };
        }

        /**
         * Wide spray ring at the water surface, narrowing to maxRadius by 8% of the height, to the
         * column by 35%, then tapering to the top. With radius 4 and wind 40: spray 5.72, max 2.8,
         * column 2.0, top 0.96.
         */
        private static double waterspoutRadius(double baseRadius, double wind, double fraction, double eased) {
            double maxRadius = Mth.clamp(baseRadius * 0.62D + wind * 0.008D, 1.6D, 5.0D);
            double column = Mth.clamp(baseRadius * 0.45D + wind * 0.005D, 1.0D, 3.5D);
            double top = Mth.clamp(baseRadius * 0.22D + wind * 0.002D, 0.5D, 2.0D);
            double sprayRadius = Mth.clamp(baseRadius * 1.25D + wind * 0.018D, 3.5D, 9.0D);
            if (fraction < 0.08D) {
                double sprayEase = smoothstep(Mth.clamp(fraction / 0.08D, 0.0D, 1.0D));
                return Mth.lerp(sprayEase, sprayRadius, maxRadius);
            }
            if (fraction < 0.35D) {
                double midEase = smoothstep(Mth.clamp((fraction - 0.08D) / 0.27D, 0.0D, 1.0D));
                return Mth.lerp(midEase, maxRadius, column);
            }
            return Mth.lerp(smoothstep(Mth.clamp((fraction - 0.35D) / 0.65D, 0.0D, 1.0D)), column, top);
        }

        /**
         * Ground bowl narrows within the bottom 15% to a width 20% of the way from column to bowl,
         * reaches the column by 60%, then tapers to the top.
         */
        private static double landspoutRadius(double baseRadius, double wind, double fraction, double eased) {
            double bowlRadius = Mth.clamp(baseRadius * 2.0D + wind * 0.025D, 4.5D, 14.0D);
            double column = Mth.clamp(baseRadius * 0.55D + wind * 0.008D, 1.2D, 4.5D);
            double top = Mth.clamp(baseRadius * 0.28D + wind * 0.003D, 0.6D, 2.5D);
            if (fraction < 0.15D) {
                double bowlEase = smoothstep(Mth.clamp(fraction / 0.15D, 0.0D, 1.0D));
                return Mth.lerp(bowlEase, bowlRadius, column + (bowlRadius - column) * 0.20D);
            }
            if (fraction < 0.60D) {
                double midEase = smoothstep(Mth.clamp((fraction - 0.15D) / 0.45D, 0.0D, 1.0D));
                return Mth.lerp(midEase, column + (bowlRadius - column) * 0.20D, column);
            }
            return Mth.lerp(smoothstep(Mth.clamp((fraction - 0.60D) / 0.4D, 0.0D, 1.0D)), column, top);
        }

        /**
         * Wide at the ground, pinched to the core at 30% of the height, then widening again to a
         * shelf at the top; smoothstep's own clamp keeps both blends in range.
         */
        private static double gustnadoRadius(double baseRadius, double wind, double fraction) {
            double ground = Mth.clamp(baseRadius * 2.7D + wind * 0.036D, 4.0D, 17.0D);
            double core = Mth.clamp(baseRadius * 1.08D + wind * 0.015D, 1.8D, 7.2D);
            double shelf = Mth.clamp(baseRadius * 2.05D + wind * 0.026D, 3.2D, 14.0D);
            if (fraction < 0.30D) {
                return Mth.lerp(smoothstep(fraction / 0.30D), ground, core);
            }
            return Mth.lerp(smoothstep((fraction - 0.30D) / 0.70D), core, shelf);
        }

        /**
         * Ground to column over the bottom 20%, column to top above it. A sine factor then widens
         * or narrows each layer by up to 10%, making the outline wavy.
         */
        private static double dustDevilRadius(double baseRadius, double wind, double fraction) {
            double ground = Mth.clamp(baseRadius * 2.2D + wind * 0.04D, 3.5D, 11.0D);
            double column = Mth.clamp(baseRadius * 0.85D + wind * 0.016D, 1.5D, 5.5D);
            double top = Mth.clamp(baseRadius * 0.35D + wind * 0.006D, 0.6D, 2.4D);
            double lowerBlend = smoothstep(Mth.clamp(fraction / 0.20D, 0.0D, 1.0D));
            double upperBlend = smoothstep(Mth.clamp((fraction - 0.20D) / 0.80D, 0.0D, 1.0D));
            double radius = fraction < 0.20D ? Mth.lerp(lowerBlend, ground, column) : Mth.lerp(upperBlend, column, top);
            double waviness = 1.0D + Math.sin(fraction * Math.PI * 5.5D) * 0.10D;
            return radius * waviness;
        }

        /**
         * A time-driven sine bob whose phase shifts with layer index and height, so neighbouring
         * layers move out of step.
         */
        private static double verticalRoll(ClientLevel level, int layerIndex, double fraction, VortexKind kind) {
            double speed = kind.funnelLike() ? 0.045D : 0.085D;
            double amplitude = kind == VortexKind.GUSTNADO ? 0.36D : kind.funnelLike() ? 0.10D : 0.22D;
            return Math.sin(level.getGameTime() * speed + layerIndex * 0.72D + fraction * Math.PI * 2.0D) * amplitude;
        }

        /**
         * Only gustnadoes and dust devils lean along the heading. A gustnado leans more with
         * height, up to clamp(0.54·height, 4, 18), plus a sideways wiggle of up to 1.3. A dust
         * devil bows out most at mid-height, up to clamp(0.045·height, 0.25, 2.2), and stays
         * centred at bottom and top.
         */
        private static Vec3 shearOffset(VortexKind kind, Vec3 motion, double fraction, double height) {
            if (motion == null || motion.horizontalDistanceSqr() < 1.0e-6D) {
                return Vec3.ZERO;
            }
            Vec3 forward = new Vec3(motion.x, 0.0D, motion.z).normalize();
            if (kind == VortexKind.GUSTNADO) {
                double lean = Math.pow(fraction, 1.18D) * Mth.clamp(height * 0.54D, 4.0D, 18.0D);
                Vec3 cross = new Vec3(-forward.z, 0.0D, forward.x).scale(Math.sin(fraction * Math.PI * 3.0D) * 1.3D);
                return forward.scale(lean).add(cross);
            }
            if (kind == VortexKind.DUST_DEVIL) {
                double lean = Math.sin(fraction * Math.PI) * Mth.clamp(height * 0.045D, 0.25D, 2.2D);
                return forward.scale(lean);
            }
            return Vec3.ZERO;
        }

        /**
         * Count is circumference over spacing, scaled by the particle setting, then bounded by a
         * per-kind maximum and a minimum that depends on the height band. E.g. a dust devil layer
         * with radius 3 at fraction 0.5 and full particles gives ceil(18.85 / 2.25) = 9, inside
         * 3..22.
         */
        private static int targetClouds(VortexKind kind, double radius, double fraction, float particleRate) {
            double circumference = Math.max(1.0D, radius * Math.PI * 2.0D);
            double spacing = kind == VortexKind.WATERSPOUT ? 1.35D : kind == VortexKind.LANDSPOUT ? 2.2D : 2.25D;
            int max = kind == VortexKind.WATERSPOUT ? 18 : kind == VortexKind.LANDSPOUT ? 20 : kind == VortexKind.GUSTNADO ? 26 : kind == VortexKind.DUST_DEVIL ? 22 : 12;
            int min = kind == VortexKind.WATERSPOUT ? 4 : kind == VortexKind.LANDSPOUT ? 3 : kind == VortexKind.GUSTNADO ? 2 : 1;
            if (kind == VortexKind.DUST_DEVIL) {
                min = fraction < 0.30D ? 6 : fraction < 0.72D ? 3 : 1;
            } else if (kind == VortexKind.WATERSPOUT) {
                min = fraction < 0.10D ? 6 : fraction < 0.30D ? 4 : 3;
            } else if (kind == VortexKind.LANDSPOUT) {
                min = fraction < 0.12D ? 7 : fraction < 0.55D ? 3 : 2;
            } else if (kind == VortexKind.GUSTNADO) {
                min = fraction < 0.76D ? 4 : 3;
            }
            int count = (int) Math.ceil((circumference / spacing) * particleRate);
            // Upper layers of non-funnel kinds lose one particle, never going below the minimum.
            if (!kind.funnelLike() && fraction > 0.72D) {
                count = Math.max(min, count - 1);
            }
            // The lowest waterspout layers get at least (int)(6 × 1.6) = 9 particles.
            if (kind == VortexKind.WATERSPOUT && fraction < 0.06D) {
                count = Math.max(count, (int) (min * 1.6D));
            }
            return Mth.clamp(count, min, max);
        }

        /**
         * Core particles form an inner, darker ring. Waterspouts and landspouts have them only low
         * down; dust devils have them only when the tone allows. Dust devils at 0.55 to 0.76 reach
         * the final band and get 1 or 2, while gustnado layers above 0.78 fall past 0.76 and get
         * none.
         */
        private static int targetCore(VortexKind kind, double fraction, float particleRate, SurfaceTone tone) {
            if (kind == VortexKind.WATERSPOUT) {
                if (fraction < 0.08D) return Math.max(3, (int) (5.0F * particleRate));
                if (fraction < 0.35D) return Math.max(2, (int) (2.5F * particleRate));
                return 0;
            }
            if (kind == VortexKind.LANDSPOUT) {
                if (fraction < 0.12D) return Math.max(2, (int) (4.0F * particleRate));
                if (fraction < 0.45D) return Math.max(1, (int) (2.0F * particleRate));
                return 0;
            }
            if (kind == VortexKind.DUST_DEVIL && !tone.hasDarkCore) {
                return 0;
            }
            if (kind == VortexKind.DUST_DEVIL && fraction < 0.55D) {
                return Math.max(2, (int) (4.0F * particleRate));
            }
            if (kind == VortexKind.GUSTNADO && fraction < 0.78D) {
                return Math.max(2, (int) (4.0F * particleRate));
            }
            if (fraction < 0.18D || fraction > 0.76D) {
                return 0;
            }
            return Math.max(1, (int) (2.0F * particleRate));
        }

        /**
         * A target of zero or less removes everything; otherwise only dead particles go. The tail
         * is then trimmed to at most two above the target, so a target that drops by one or two
         * removes nothing.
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
            while (particles.size() > targetCount + 2) {
                particles.remove(particles.size() - 1).remove();
            }
        }

        /**
         * Spreads particles evenly around 360°, adds the layer rotation and a height-based twist,
         * and offsets the core by 18°. Each particle orbits at the given radius around the layer
         * position. Yaw is aimed from the pivoted offset with a per-particle jitter, and scale,
         * alpha and colour are reapplied every tick.
         */
        private static void positionParticles(List<PivotingParticle> particles, VisualLayer layer, float radius, double fraction, VortexKind kind, SurfaceTone tone, boolean core) {
            if (particles.isEmpty()) {
                return;
            }
            float spacing = 360.0F / particles.size();
            int index = 0;
            for (PivotingParticle particle : particles) {
                float targetRot = layer.rotation + helicalTwist(kind, fraction) + spacing * index + (core ? 18.0F : 0.0F);
                Vec3 previousRot = particle.getPivotRot();
                // Keeping the new angle within 180° of the old one stops the interpolated rotation
                // from spinning the long way round.
                float rot = previousRot == null ? targetRot : continuousAngle((float) previousRot.y, targetRot);
                particle.setPivotRotPrev(previousRot == null ? new Vec3(0.0D, rot, 0.0D) : previousRot);
                particle.setPivotRot(new Vec3(0.0D, rot, 0.0D));
                Vec3 previousPivot = particle.getPivot();
                // The pivot's y component carries the orbit radius here; with no previous pivot,
                // the new radius also serves as the previous one.
                particle.setPivotPrev(previousPivot == null ? new Vec3(0.0D, radius, 0.0D) : previousPivot);
                particle.setPivot(new Vec3(0.0D, radius, 0.0D));

                Vec3 pivotedPosition = particle.getPivotedPosition(0.0F);
                double vecX = -pivotedPosition.x;
                double vecZ = -pivotedPosition.z;
                particle.prevRotationYaw = particle.rotationYaw;
                particle.rotationYaw = -(float) (Mth.atan2(vecZ, vecX) * 180.0D / Math.PI) + 90.0F;
                // Cloud yaw is offset by the particle id modulo 70 minus 35, i.e. -35 to 34 for
                // non-negative ids, so neighbouring clouds are not aligned; core particles get a
                // fixed 22°.
                particle.rotationYaw += core ? 22.0F : ((particle.getEntityId() % 70) - 35.0F);
                particle.rotationPitch = kind.funnelLike() ? -28.0F : -18.0F;
                // When yaw jumps from negative to positive, the previous yaw is shifted by 360 so
                // interpolation between them does not sweep backwards.
                if ((particle.rotationYaw > 0.0F) && (particle.prevRotationYaw < 0.0F)) {
                    particle.prevRotationYaw += 360.0F;
                }

                particle.setPrevPosX(particle.getPosX());
                particle.setPrevPosY(particle.getPosY());
                particle.setPrevPosZ(particle.getPosZ());
                particle.setPosition(layer.pos.x, layer.pos.y, layer.pos.z);
                particle.setScale(scaleFor(kind, fraction, radius, core));
                float alpha = alphaFor(kind, fraction, core);
                particle.setAlpha(alpha);
                particle.setFullAlphaTarget(alpha);
                if (core) {
                    particle.setColor(tone.coreRed, tone.coreGreen, tone.coreBlue);
                } else {
                    particle.setColor(tone.red, tone.green, tone.blue);
                }
                // Holds the age just past the fade-in period, so the particle stays fully faded in
                // and its age stops growing while the layer keeps it.
                if (particle.getAge() > particle.getTicksFadeInMax() + 1.0F) {
                    particle.setAge((int) particle.getTicksFadeInMax() + 1);
                }
                index++;
            }
        }

        private static float helicalTwist(VortexKind kind, double fraction) {
            return switch (kind) {
                case DUST_DEVIL -> (float) (fraction * 230.0D + Math.sin(fraction * Math.PI * 4.0D) * 14.0D);
                case GUSTNADO -> (float) (fraction * 96.0D + Math.sin(fraction * Math.PI * 2.5D) * 22.0D);
                case LANDSPOUT -> (float) (fraction * 155.0D + Math.sin(fraction * Math.PI * 3.5D) * 7.0D);
                case WATERSPOUT -> (float) (fraction * 132.0D + Math.sin(fraction * Math.PI * 3.0D) * 5.0D);
            };
        }

        /**
         * E.g. previous 350 and target 10 give 350 + wrapDegrees(-340) = 350 + 20 = 370.
         */
        private static float continuousAngle(float previous, float target) {
            return previous + Mth.wrapDegrees(target - previous);
        }

        /**
         * E.g. a dust devil at fraction 0 with radius 8 gets 1.6 + 2.56 + 0.85 = 5.01, just under
         * its 5.2 cap; core particles use 78% of the base, never below 0.8.
         */
        private static float scaleFor(VortexKind kind, double fraction, float radius, boolean core) {
            float base = switch (kind) {
                case DUST_DEVIL -> 1.6F + radius * 0.32F + (float) (1.0D - fraction) * 0.85F + (float) fraction * 0.30F;
                case GUSTNADO -> 5.4F + radius * 0.82F + (float) (1.0D - fraction) * 3.6F + (float) fraction * 1.5F;
                case LANDSPOUT -> 1.6F + (float) fraction * 3.2F + radius * 0.14F;
                case WATERSPOUT -> 1.2F + (float) fraction * 2.2F + radius * 0.10F;
            };
            float maxScale = kind == VortexKind.WATERSPOUT ? 4.2F : kind == VortexKind.GUSTNADO ? 18.0F : kind == VortexKind.DUST_DEVIL ? 5.2F : 8.5F;
            return Mth.clamp(core ? base * 0.78F : base, 0.8F, maxScale);
        }

        /**
         * E.g. a dust devil layer at fraction 0.1: 0.72 × clamp(1.098) = 0.72, then × 1.1 = 0.792
         * for clouds. The core adds 0.16 to 0.952, which the 0.88 cap trims.
         */
        private static float alphaFor(VortexKind kind, double fraction, boolean core) {
            float base = switch (kind) {
                case DUST_DEVIL -> 0.72F;
                case GUSTNADO -> 0.82F;
                case LANDSPOUT -> 0.48F;
                case WATERSPOUT -> 0.50F;
            };
            if (kind == VortexKind.WATERSPOUT) {
                base *= (float) Mth.clamp(0.60D + fraction * 0.55D, 0.55D, 1.0D);
                if (fraction < 0.08D) {
                    base = Mth.clamp(base * 1.15F, 0.0F, 0.95F);
                }
            } else if (kind == VortexKind.LANDSPOUT) {
                base *= (float) Mth.clamp(0.40D + fraction * 0.70D, 0.35D, 1.0D);
                if (fraction < 0.15D) {
                    base = Mth.clamp(base * 1.20F, 0.0F, 0.92F);
                }
            } else if (kind == VortexKind.DUST_DEVIL) {
                base *= (float) Mth.clamp(1.15D - fraction * 0.52D, 0.48D, 1.0D);
                if (fraction < 0.30D) {
                    base = Mth.clamp(base * 1.10F, 0.0F, 0.90F);
                }
            } else if (kind == VortexKind.GUSTNADO) {
                base *= (float) Mth.clamp(1.18D - fraction * 0.34D, 0.58D, 1.0D);
            }
            float maxAlpha = kind == VortexKind.GUSTNADO ? 0.94F : kind == VortexKind.WATERSPOUT ? 0.82F : kind == VortexKind.LANDSPOUT ? 0.80F : 0.88F;
            return Mth.clamp(core ? base + 0.16F : base, 0.24F, maxAlpha);
        }

        /**
         * Builds a stationary, gravity-free cloud with a long max age and a shorter fade-in for
         * core particles. It has a random starting yaw and render-distance culling, and callers
         * must still spawn it.
         */
        private static PivotingParticle createCloud(ClientLevel level, Vec3 pos, float renderCull, SurfaceTone tone, boolean core) {
            PivotingParticle particle = new PivotingParticle(level, pos.x, pos.y, pos.z, 0.0D, 0.0D, 0.0D, ParticleRegistry.cloud256);
            particle.setMaxAge(25000);
            particle.setTicksFadeInMax(core ? 8.0F : 14.0F);
            particle.setParticleSpeed(0.0D, 0.0D, 0.0D);
            particle.setColor(core ? tone.coreRed : tone.red, core ? tone.coreGreen : tone.green, core ? tone.coreBlue : tone.blue);
            float initialAlpha = core ? 0.84F : 0.70F;
            particle.setAlpha(initialAlpha);
            particle.setFullAlphaTarget(initialAlpha);
            particle.setGravity(0.0F);
            particle.isTransparent = true;
            particle.renderOrder = 1;
            particle.rotationYaw = level.random.nextFloat() * 360.0F;
            particle.setRenderDistanceCull(renderCull);
            return particle;
        }

        /**
         * Maps the particle setting to a density factor: 0.35 minimal, 0.62 decreased, 1.0
         * otherwise.
         */
        private static float particleRate() {
            var particleStatus = Minecraft.getInstance().options.particles().get();
            if (particleStatus == ParticleStatus.MINIMAL) {
                return 0.35F;
            }
            if (particleStatus == ParticleStatus.DECREASED) {
                return 0.62F;
            }
            return 1.0F;
        }

        /**
         * Clamps to 0..1 and returns 3x² − 2x³, e.g. 0.25 → 0.15625 and 0.5 → 0.5, giving eased
         * blends with flat ends.
         */
        private static double smoothstep(double value) {
            double clamped = Mth.clamp(value, 0.0D, 1.0D);
            return clamped * clamped * (3.0D - 2.0D * clamped);
        }

        private void ensureLayers(int layerCount, Vec3 pos) {
            while (this.layers.size() < layerCount) {
                this.layers.add(new VisualLayer(pos));
            }
        }

        /**
         * Removes the particles of surplus layers before dropping them from the list, so none are
         * left orphaned in the world.
         */
        private void trimLayers(int layerCount) {
            for (int i = layerCount; i < this.layers.size(); i++) {
                this.layers.get(i).remove();
            }
            while (this.layers.size() > layerCount) {
                this.layers.remove(this.layers.size() - 1);
            }
        }

        /**
         * Empties all layers but keeps the base, heading and timing fields, so the next tick
         * rebuilds layers from the existing base.
         */
        private void remove() {
            for (VisualLayer layer : this.layers) {
                layer.remove();
            }
            this.layers.clear();
        }
    }

    /**
     * Cloud and core colours plus whether a dark core ring is wanted.
     */
    private static final class SurfaceTone {
        private final float red;
        private final float green;
        private final float blue;
        private final float coreRed;
        private final float coreGreen;
        private final float coreBlue;
        private final boolean hasDarkCore;

        private SurfaceTone(float red, float green, float blue, float coreRed, float coreGreen, float coreBlue, boolean hasDarkCore) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.coreRed = coreRed;
            this.coreGreen = coreGreen;
            this.coreBlue = coreBlue;
            this.hasDarkCore = hasDarkCore;
        }

        /**
         * Waterspout, landspout and gustnado colours are fixed; only dust devils look at the block
         * below, choosing sandy, dirt-like or a default brown, all with a dark core.
         */
        private static SurfaceTone from(ClientLevel level, BlockPos pos, VortexKind kind) {
            if (kind == VortexKind.WATERSPOUT) {
                return new SurfaceTone(0.62F, 0.70F, 0.82F, 0.44F, 0.50F, 0.60F, false);
            }
            if (kind == VortexKind.LANDSPOUT) {
                return new SurfaceTone(0.56F, 0.55F, 0.52F, 0.34F, 0.31F, 0.27F, false);
            }
            if (kind == VortexKind.GUSTNADO) {
                return new SurfaceTone(0.43F, 0.41F, 0.36F, 0.17F, 0.18F, 0.18F, true);
            }

            BlockState state = level.getBlockState(pos);
            if (isSandy(state)) {
                return new SurfaceTone(0.72F, 0.61F, 0.42F, 0.42F, 0.32F, 0.20F, true);
            }
            if (isDirtLike(state)) {
                return new SurfaceTone(0.52F, 0.42F, 0.28F, 0.26F, 0.20F, 0.14F, true);
            }
            return new SurfaceTone(0.60F, 0.50F, 0.34F, 0.32F, 0.25F, 0.17F, true);
        }

        private static boolean isSandy(BlockState state) {
            return state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE);
        }

        private static boolean isDirtLike(BlockState state) {
            return state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.MUD)
                || state.is(Blocks.MYCELIUM);
        }
    }

    /**
     * One horizontal ring of the vortex: its eased centre, its accumulated rotation and the cloud
     * and core particles it owns.
     */
    private static final class VisualLayer {
        private Vec3 pos;
        private float rotation;
        private final List<PivotingParticle> clouds = new ArrayList<>();
        private final List<PivotingParticle> core = new ArrayList<>();

        private VisualLayer(Vec3 pos) {
            this.pos = pos;
        }

        /**
         * Removes and forgets its particles but keeps position and rotation.
         */
        private void remove() {
            for (PivotingParticle particle : this.clouds) {
                particle.remove();
            }
            for (PivotingParticle particle : this.core) {
                particle.remove();
            }
            this.clouds.clear();
            this.core.clear();
        }
    }
}
