/*
 * Keeps soft, drifting cloud shadows on the client. Callers submit patches into a shared static
 * list capped at 120, dropping the oldest first, and each patch gets random ellipse radii, a
 * rotation, a seed and a lifetime. At the after-weather render stage, patches that have expired or
 * belong to another level instance are pruned. Each remaining patch within range is faded in or
 * out and drawn as two overlapping ellipses made of ring quads, and the whole batch is flushed at
 * once. Patches are tied to a level by its identity hash, and the list is cleared while no level
 * or player exists.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.weather.CompatHooks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class CloudShadowShaderRenderer {
    private static final RenderType CLOUD_SHADOW_PASS = RenderType.debugQuads();
    /**
     * Patches stay in submission order, so index 0 is always the oldest.
     */
    private static final List<ShadowPatch> SHADOWS = new ArrayList<>();
    private static final int MAX_SHADOW_PATCHES = 120;
    private static final float TAU = (float) (Math.PI * 2.0);

    private CloudShadowShaderRenderer() {
    }

    public static void submit(ClientLevel level, Vec3 center, float radius, float darkness, float alphaScale, int lifetimeTicks) {
        if (level == null || center == null || !Config.VISUALS_ENABLED.get()) {
            return;
        }

        long now = level.getGameTime();
        // Trims until there is room for one more patch, so the list never exceeds 120.
        while (SHADOWS.size() >= MAX_SHADOW_PATCHES) {
            SHADOWS.remove(0);
        }

        // The major radius is 72–90% of the request, clamped to 24–166 blocks, and the minor
        // radius is 38–56%, clamped to 18–128. A request of 100 gives a major radius of 72–90 and
        // a minor radius of 38–56.
        float majorRadius = Mth.clamp(radius * (0.72F + level.random.nextFloat() * 0.18F), 24.0F, 166.0F);
        float minorRadius = Mth.clamp(radius * (0.38F + level.random.nextFloat() * 0.18F), 18.0F, 128.0F);
        float angle = level.random.nextFloat() * TAU;
        int seed = level.random.nextInt();
        // The y offset lifts the patch 0.035 above the given height. Darkness is stored as the
        // shade and clamped to 0.01–0.07, and every patch lives at least 32 ticks.
        SHADOWS.add(new ShadowPatch(
                System.identityHashCode(level),
                center.x,
                center.y + 0.035,
                center.z,
                majorRadius,
                minorRadius,
                angle,
                Mth.clamp(darkness, 0.01F, 0.07F),
                Mth.clamp(alphaScale, 0.12F, 0.48F),
                now,
                now + Math.max(32, lifetimeTicks),
                seed
        ));
    }

    public static void clear() {
        SHADOWS.clear();
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            clear();
            return;
        }

        long gameTime = level.getGameTime();
        int levelId = System.identityHashCode(level);
        // Drop expired patches and patches submitted for another level instance
        SHADOWS.removeIf(shadow -> shadow.levelId != levelId || shadow.expiresTick <= gameTime);
        if (SHADOWS.isEmpty()) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Moving the pose by minus the camera position lets patches be emitted in world
        // coordinates.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        PoseStack.Pose pose = poseStack.last();
        var bufferSource = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = bufferSource.getBuffer(CLOUD_SHADOW_PASS);
        boolean shaderPackLoaded = CompatHooks.shaderPackLoaded();
        // The render range never drops below 128 blocks, whatever the config holds.
        double maxDistance = Math.max(128.0, Config.SUPERCELL_STRUCTURE_RENDER_RANGE_BLOCKS.get());
        double maxDistanceSqr = maxDistance * maxDistance;
        Vec3 playerPos = player.position();

        for (ShadowPatch shadow : SHADOWS) {
            if (playerPos.distanceToSqr(shadow.x, shadow.y, shadow.z) > maxDistanceSqr) {
                continue;
            }

            // A patch fades in over its first 18 ticks and out over its last 36. For a 32-tick
            // patch at age 16, fade-in is 0.889 and fade-out is 0.444, so the smaller value,
            // 0.444, scales alpha. Shader packs cut alpha further to 76%.
            float fadeIn = Mth.clamp((gameTime - shadow.bornTick) / 18.0F, 0.0F, 1.0F);
            float fadeOut = Mth.clamp((shadow.expiresTick - gameTime) / 36.0F, 0.0F, 1.0F);
            float alpha = shadow.alpha * Math.min(fadeIn, fadeOut) * (shaderPackLoaded ? 0.76F : 1.0F);
            if (alpha <= 0.015F) {
                continue;
            }

            drawShadowPatch(consumer, pose, shadow, alpha, gameTime);
        }

        poseStack.popPose();
        // Flushing this render type now draws the shadows during this stage rather than later with
        // other buffered geometry.
        bufferSource.endBatch(CLOUD_SHADOW_PASS);
    }

    private static void drawShadowPatch(VertexConsumer consumer, PoseStack.Pose pose, ShadowPatch shadow, float alpha, long gameTime) {
        // The drift swings between -1 and 1 about every 1047 ticks, with a phase from the low 8
        // bits of the seed. It wobbles the main ellipse by up to 0.035 radians.
        float drift = (float) Math.sin(gameTime * 0.006 + (shadow.seed & 255) * 0.037);
        drawSoftEllipse(consumer, pose, shadow, alpha * 0.90F, shadow.x, shadow.z, shadow.radiusX, shadow.radiusZ, shadow.angle + drift * 0.035F);

        // A smaller, fainter second lobe is offset 18% of the radius at 1.87 radians from the main
        // axis, which breaks up the plain ellipse outline.
        double secondaryAngle = shadow.angle + 1.87F;
        double secondaryDistance = 0.18;
        double secondaryX = Math.cos(secondaryAngle) * shadow.radiusX * secondaryDistance;
        double secondaryZ = Math.sin(secondaryAngle) * shadow.radiusZ * secondaryDistance;
        drawSoftEllipse(consumer, pose, shadow, alpha * 0.54F, shadow.x + secondaryX, shadow.z + secondaryZ,
                shadow.radiusX * 0.76F, shadow.radiusZ * 0.68F, shadow.angle - 0.46F);
    }

    private static void drawSoftEllipse(VertexConsumer consumer, PoseStack.Pose pose, ShadowPatch shadow, float alpha,
                                        double centerX, double centerZ, float radiusX, float radiusZ, float angle) {
        // 18 segments and 3 rings give 54 quads per ellipse, and 108 per patch.
        final int segments = 18;
        final int rings = 3;
        for (int ring = 0; ring < rings; ++ring) {
            float inner = ring / (float) rings;
            float outer = (ring + 1.0F) / rings;
            // Alpha falls from the centre outward: the factor is 1 for the inner ring, about 0.65
            // for the middle ring and about 0.36 for the outer ring.
            float ringAlpha = alpha * (float) Math.pow(1.0F - inner * 0.72F, 1.55);
            int color = shadowColor(shadow.shade, ringAlpha);

            for (int segment = 0; segment < segments; ++segment) {
                float aStart = segment * TAU / segments;
                float aEnd = (segment + 1) * TAU / segments;
                // The edge noise runs from 0.86 to 1.02, twice around the circle, with a phase set
                // by the seed. Both ends are computed from angles, so neighbouring segments meet
                // at the same points.
                float noise1 = 0.94F + 0.08F * (float) Math.sin(aStart * 2.0F + shadow.seed * 0.013F);
                float noise2 = 0.94F + 0.08F * (float) Math.sin(aEnd * 2.0F + shadow.seed * 0.013F);

                // Inner start, inner end, outer end and outer start make the quad. On ring 0 the
                // inner radius is 0, so p1 and p2 fall on the centre and the quad becomes a
                // triangle.
                float[] p1 = ellipsePoint(centerX, centerZ, radiusX, radiusZ, angle, inner, aStart, noise1);
                float[] p2 = ellipsePoint(centerX, centerZ, radiusX, radiusZ, angle, inner, aEnd, noise2);
                float[] p3 = ellipsePoint(centerX, centerZ, radiusX, radiusZ, angle, outer, aEnd, noise2);
                float[] p4 = ellipsePoint(centerX, centerZ, radiusX, radiusZ, angle, outer, aStart, noise1);
                RenderQuads.topPolyQuad(consumer, pose,
                        p1[0], p1[1],
                        p2[0], p2[1],
                        p3[0], p3[1],
                        p4[0], p4[1],
                        (float) shadow.y,
                        color);
            }
        }
    }

    private static float[] ellipsePoint(double centerX, double centerZ, float radiusX, float radiusZ, float angle,
                                        float radiusScale, float theta, float edgeNoise) {
        // The point is scaled on the unrotated axes first, then rotated by angle about the centre.
        float localX = (float) Math.cos(theta) * radiusX * radiusScale * edgeNoise;
        float localZ = (float) Math.sin(theta) * radiusZ * radiusScale * edgeNoise;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float x = (float) centerX + localX * cos - localZ * sin;
        float z = (float) centerZ + localX * sin + localZ * cos;
        return new float[]{x, z};
    }

    private static int shadowColor(float shade, float alpha) {
        // Alpha maps to at most 78 of 255. The colour channel is clamped to 3–16, with green 2 and
        // blue 5 higher, giving a faintly blue near-black: shade 0.07 gives 18, which is clamped
        // to 16.
        int a = Mth.clamp(Math.round(alpha * 150.0F), 0, 78);
        int c = Mth.clamp(Math.round(shade * 255.0F), 3, 16);
        return (a << 24) | (c << 16) | (Mth.clamp(c + 2, 0, 255) << 8) | Mth.clamp(c + 5, 0, 255);
    }

    private record ShadowPatch(int levelId, double x, double y, double z, float radiusX, float radiusZ, float angle,
                               float shade, float alpha, long bornTick, long expiresTick, int seed) {
    }
}
