/*
 * Draws the active weather fronts from ClientFrontStore as flat overlays just above the ground
 * during the AFTER_WEATHER stage. Up to 24 fronts within range are each drawn as a 32-segment
 * bowed line around the front's centre, oriented by its angle. Markers are placed along the same
 * curve: semicircles, triangles, or the two alternating, depending on the type code. All geometry
 * goes through RenderQuads.topLine into one debug-quad buffer in camera-relative coordinates, and
 * endBatch flushes it once at the end.
 */
package com.draberel.client;

import com.draberel.Config;
import com.draberel.weather.ClientFrontStore;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class FrontRenderer {
    private static final RenderType FRONT_LINES = RenderType.debugQuads();
    /**
     * Front type codes as compared with front.type(); any other value gets the occluded colour and
     * alternating markers.
     */
    private static final int WARM = 0;
    private static final int COLD = 1;
    private static final int OCCLUDED = 2;

    private FrontRenderer() {
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || !Config.WEATHER_FRONTS_ENABLED.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (minecraft.level == null || player == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
        List<ClientFrontStore.FrontState> fronts = ClientFrontStore.active();
        // Returns before a buffer is requested when there is nothing to draw.
        if (fronts.isEmpty()) {
            return;
        }

        VertexConsumer consumer = buffer.getBuffer(FRONT_LINES);
        PoseStack.Pose pose = stack.last();
        int rendered = 0;
        for (ClientFrontStore.FrontState front : fronts) {
            // This is a horizontal distance, because the player's own Y is used; it is compared
            // against the squared render range.
            double distance = player.distanceToSqr(front.x(), player.getY(), front.z());
            if (distance > (double) Config.WEATHER_FRONTS_RENDER_RANGE_BLOCKS.get() * Config.WEATHER_FRONTS_RENDER_RANGE_BLOCKS.get()) {
                continue;
            }

            // The height comes from the heightmap at the front's centre only, so the whole front
            // is drawn at one level regardless of the terrain beneath the rest of it.
            renderFront(consumer, pose, front, camera, minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(front.x()), Mth.floor(front.z())) + 0.18F);
            rendered++;
            // Only fronts that pass the range check count toward the cap of 24, taken in the
            // store's order.
            if (rendered >= 24) {
                break;
            }
        }

        buffer.endBatch(FRONT_LINES);
    }

    private static void renderFront(VertexConsumer consumer, PoseStack.Pose pose, ClientFrontStore.FrontState front, Vec3 camera, float fallbackY) {
        float angle = front.angle();
        float directionX = Mth.cos(angle);
        float directionZ = Mth.sin(angle);
        float normalX = -directionZ;
        float normalZ = directionX;
        // The half length is capped at 900, and the bow is 22% of the half length up to 170; a
        // length of 600 gives a half length of 300 and a bow of 66. The normal is the direction
        // rotated 90°.
        float halfLength = Math.min(900.0F, front.length() * 0.5F);
        // Cold fronts bow the other way.
        float curve = Math.min(170.0F, halfLength * 0.22F) * (front.type() == COLD ? -1.0F : 1.0F);
        // Camera-relative height, lifted 0.04 above the sampled ground; the markers sit a further
        // 0.008 higher.
        float y = fallbackY - (float) camera.y + 0.04F;
        float centerX = (float) (front.x() - camera.x);
        float centerZ = (float) (front.z() - camera.z);
        int color = colorFor(front.type(), front.strength());

        float previousX = centerX - directionX * halfLength;
        float previousZ = centerZ - directionZ * halfLength;
        int segments = 32;
        for (int index = 1; index <= segments; index++) {
            float t = (float) index / segments;
            float along = Mth.lerp(t, -halfLength, halfLength);
            // The sin(tπ) bow is zero at both ends and largest at the middle, so the endpoints
            // stay on the straight axis.
            float bow = (float) Math.sin(t * Math.PI) * curve;
            float x = centerX + directionX * along + normalX * bow;
            float z = centerZ + directionZ * along + normalZ * bow;
            // Line width grows with strength, from 0.055 to 0.08 at a strength of 1.
            RenderQuads.topLine(consumer, pose, previousX, previousZ, x, z, 0.055F + front.strength() * 0.025F, y, color);
            previousX = x;
            previousZ = z;
        }

        drawMarkers(consumer, pose, front, centerX, centerZ, directionX, directionZ, normalX, normalZ, halfLength, curve, y + 0.008F);
    }

    private static void drawMarkers(VertexConsumer consumer, PoseStack.Pose pose, ClientFrontStore.FrontState front, float centerX, float centerZ, float directionX, float directionZ, float normalX, float normalZ, float halfLength, float curve, float y) {
        float spacing = front.type() == OCCLUDED ? 74.0F : 86.0F;
        float size = front.type() == OCCLUDED ? 10.0F : 12.0F;
        // The first marker is inset by 0.42 of the spacing, and markers stop 10 blocks before the
        // end. With a half length of 300 and spacing 86, this gives seven markers, from about -264
        // to 252.
        float start = -halfLength + spacing * 0.42F;
        int index = 0;
        for (float along = start; along < halfLength - 10.0F; along += spacing) {
            // The same t and bow as the line are recomputed here, so each marker lands on the
            // curve.
            float t = Mth.clamp((along + halfLength) / Math.max(1.0F, halfLength * 2.0F), 0.0F, 1.0F);
            float bow = (float) Math.sin(t * Math.PI) * curve;
            float x = centerX + directionX * along + normalX * bow;
            float z = centerZ + directionZ * along + normalZ * bow;
            if (front.type() == WARM) {
                renderSemicircle(consumer, pose, x, z, directionX, directionZ, normalX, normalZ, size, y, colorFor(WARM, front.strength()));
            } else if (front.type() == COLD) {
                renderTriangle(consumer, pose, x, z, directionX, directionZ, normalX, normalZ, size, y, colorFor(COLD, front.strength()));
            } else if ((index++ & 1) == 0) {
                // Occluded fronts alternate warm and cold markers.
                renderSemicircle(consumer, pose, x, z, directionX, directionZ, normalX, normalZ, size * 0.82F, y, colorFor(WARM, front.strength()));
            } else {
                renderTriangle(consumer, pose, x, z, directionX, directionZ, normalX, normalZ, size * 0.82F, y, colorFor(COLD, front.strength()));
            }
        }
    }

    private static void renderSemicircle(VertexConsumer consumer, PoseStack.Pose pose, float x, float z, float directionX, float directionZ, float normalX, float normalZ, float size, float y, int color) {
        // The arc is traced in eight steps from -size to +size along the line, bulging toward the
        // +normal side.
        float previousX = x - directionX * size;
        float previousZ = z - directionZ * size;
        for (int index = 1; index <= 8; index++) {
            float theta = Mth.PI * index / 8.0F;
            float base = Mth.cos(theta) * size;
            float arc = Mth.sin(theta) * size;
            float nextX = x + directionX * base + normalX * arc;
            float nextZ = z + directionZ * base + normalZ * arc;
            RenderQuads.topLine(consumer, pose, previousX, previousZ, nextX, nextZ, 0.038F, y, color);
            previousX = nextX;
            previousZ = nextZ;
        }
    }

    private static void renderTriangle(VertexConsumer consumer, PoseStack.Pose pose, float x, float z, float directionX, float directionZ, float normalX, float normalZ, float size, float y, int color) {
        // The base spans 1.12 × size along the line, and the tip points 1.14 × size out along the
        // +normal.
        float baseHalf = size * 0.56F;
        float tipDistance = size * 1.14F;
        float leftX = x - directionX * baseHalf;
        float leftZ = z - directionZ * baseHalf;
        float rightX = x + directionX * baseHalf;
        float rightZ = z + directionZ * baseHalf;
        float tipX = x + normalX * tipDistance;
        float tipZ = z + normalZ * tipDistance;
        RenderQuads.topLine(consumer, pose, leftX, leftZ, rightX, rightZ, 0.038F, y, color);
        RenderQuads.topLine(consumer, pose, rightX, rightZ, tipX, tipZ, 0.038F, y, color);
        RenderQuads.topLine(consumer, pose, tipX, tipZ, leftX, leftZ, 0.038F, y, color);
    }

    private static int colorFor(int type, float strength) {
        // Alpha rises from 70 at strength 0 to 190 at strength 1, for example 130 at 0.5, and is
        // packed into the top byte above the type's RGB.
        int alpha = Mth.clamp((int) (70.0F + strength * 120.0F), 70, 190);
        if (type == WARM) {
            return (alpha << 24) | 0xD23830;
        }
        if (type == COLD) {
            return (alpha << 24) | 0x326FE0;
        }
        return (alpha << 24) | 0xA04CB8;
    }
}
