/*
 * Static helpers that each emit exactly four vertices, one quad, into a VertexConsumer,
 * transformed by the given pose, as QUADS mode expects. Colours are packed ARGB and split into
 * channels per call. The "top" helpers lie flat in a horizontal plane at a fixed y. The Uv
 * variants add 0–1 corner texture coordinates for formats that carry UV, such as the radar panel's
 * POSITION_TEX_COLOR, and the others emit position and colour only. Corner order, and so winding,
 * follows the argument order.
 */
package com.draberel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

final class RenderQuads {
    private RenderQuads() {
    }

    /**
     * Corners are (x1,y1,z1), (x2,y1,z1), (x2,y2,z2), (x1,y2,z2): x spans the width while z moves
     * with y, so the quad can stand upright or slope.
     */
    static void quad(VertexConsumer consumer, PoseStack.Pose pose, float x1, float y1, float z1, float x2, float y2, float z2, int color) {
        // Shift binds tighter than &, so each line takes one byte; 0xAA071012 gives a = 170, r =
        // 0x07, g = 0x10, b = 0x12.
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        consumer.addVertex(pose, x1, y1, z1).setColor(r, g, b, a);
        consumer.addVertex(pose, x2, y1, z1).setColor(r, g, b, a);
        consumer.addVertex(pose, x2, y2, z2).setColor(r, g, b, a);
        consumer.addVertex(pose, x1, y2, z2).setColor(r, g, b, a);
    }

    static void topQuad(VertexConsumer consumer, PoseStack.Pose pose, float minX, float minZ, float maxX, float maxZ, float y, int color) {
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        consumer.addVertex(pose, minX, y, minZ).setColor(r, g, b, a);
        consumer.addVertex(pose, maxX, y, minZ).setColor(r, g, b, a);
        consumer.addVertex(pose, maxX, y, maxZ).setColor(r, g, b, a);
        consumer.addVertex(pose, minX, y, maxZ).setColor(r, g, b, a);
    }

    static void topQuadUv(VertexConsumer consumer, PoseStack.Pose pose, float minX, float minZ, float maxX, float maxZ, float y, int color) {
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        // UV (0,0) to (1,1) maps the whole texture across the rectangle from the min corner to the
        // max corner.
        consumer.addVertex(pose, minX, y, minZ).setUv(0.0F, 0.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, maxX, y, minZ).setUv(1.0F, 0.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, maxX, y, maxZ).setUv(1.0F, 1.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, minX, y, maxZ).setUv(0.0F, 1.0F).setColor(r, g, b, a);
    }

    /**
     * The four corners are used as given, so they must trace the outline in order for a proper
     * quad.
     */
    static void topPolyQuad(VertexConsumer consumer, PoseStack.Pose pose, float x1, float z1, float x2, float z2, float x3, float z3, float x4, float z4, float y, int color) {
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        consumer.addVertex(pose, x1, y, z1).setColor(r, g, b, a);
        consumer.addVertex(pose, x2, y, z2).setColor(r, g, b, a);
        consumer.addVertex(pose, x3, y, z3).setColor(r, g, b, a);
        consumer.addVertex(pose, x4, y, z4).setColor(r, g, b, a);
    }

    static void topPolyQuadUv(VertexConsumer consumer, PoseStack.Pose pose, float x1, float z1, float x2, float z2, float x3, float z3, float x4, float z4, float y, int color) {
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        consumer.addVertex(pose, x1, y, z1).setUv(0.0F, 0.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, x2, y, z2).setUv(1.0F, 0.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, x3, y, z3).setUv(1.0F, 1.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, x4, y, z4).setUv(0.0F, 1.0F).setColor(r, g, b, a);
    }

    /**
     * Turns a segment into a flat strip 2*halfWidth wide by offsetting both ends along the unit
     * perpendicular (-dz, dx).
     */
    static void topLine(VertexConsumer consumer, PoseStack.Pose pose, float x1, float z1, float x2, float z2, float halfWidth, float y, int color) {
        float dx = x2 - x1;
        float dz = z2 - z1;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        // A near-zero length would divide by zero below, so a square of side 2*halfWidth centred
        // on the start point is drawn instead.
        if (length < 0.0001F) {
            topQuad(consumer, pose, x1 - halfWidth, z1 - halfWidth, x1 + halfWidth, z1 + halfWidth, y, color);
            return;
        }
        // Worked case: from (0,0) to (1,0) with halfWidth 0.01, dx = 1 and dz = 0, giving px = 0
        // and pz = 0.01. The corners are then (0,0.01), (0,-0.01), (1,-0.01), (1,0.01).
        float px = -dz / length * halfWidth;
        float pz = dx / length * halfWidth;
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        consumer.addVertex(pose, x1 + px, y, z1 + pz).setColor(r, g, b, a);
        consumer.addVertex(pose, x1 - px, y, z1 - pz).setColor(r, g, b, a);
        consumer.addVertex(pose, x2 - px, y, z2 - pz).setColor(r, g, b, a);
        consumer.addVertex(pose, x2 + px, y, z2 + pz).setColor(r, g, b, a);
    }

    static void topLineUv(VertexConsumer consumer, PoseStack.Pose pose, float x1, float z1, float x2, float z2, float halfWidth, float y, int color) {
        float dx = x2 - x1;
        float dz = z2 - z1;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001F) {
            topQuadUv(consumer, pose, x1 - halfWidth, z1 - halfWidth, x1 + halfWidth, z1 + halfWidth, y, color);
            return;
        }
        float px = -dz / length * halfWidth;
        float pz = dx / length * halfWidth;
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        // U runs 0 to 1 along the segment and V runs 0 to 1 across it, from the +perpendicular
        // side to the − side.
        consumer.addVertex(pose, x1 + px, y, z1 + pz).setUv(0.0F, 0.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, x1 - px, y, z1 - pz).setUv(0.0F, 1.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, x2 - px, y, z2 - pz).setUv(1.0F, 1.0F).setColor(r, g, b, a);
        consumer.addVertex(pose, x2 + px, y, z2 + pz).setUv(1.0F, 0.0F).setColor(r, g, b, a);
    }

    /**
     * Rectangle with half-extents halfX and halfZ, rotated by angle radians about its centre; UVs
     * follow the unrotated corners.
     */
    static void topRotatedQuadUv(VertexConsumer consumer, PoseStack.Pose pose, float centerX, float centerZ, float halfX, float halfZ, float angle, float y, int color) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        addRotatedVertex(consumer, pose, centerX, centerZ, -halfX, -halfZ, cos, sin, y, 0.0F, 0.0F, color);
        addRotatedVertex(consumer, pose, centerX, centerZ, halfX, -halfZ, cos, sin, y, 1.0F, 0.0F, color);
        addRotatedVertex(consumer, pose, centerX, centerZ, halfX, halfZ, cos, sin, y, 1.0F, 1.0F, color);
        addRotatedVertex(consumer, pose, centerX, centerZ, -halfX, halfZ, cos, sin, y, 0.0F, 1.0F, color);
    }

    private static void addRotatedVertex(VertexConsumer consumer, PoseStack.Pose pose, float centerX, float centerZ, float localX, float localZ, float cos, float sin, float y, float u, float v, int color) {
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        // Standard 2D rotation in the XZ plane: at angle π/2 the local point (halfX, 0) lands at
        // (centerX, centerZ + halfX).
        float x = centerX + localX * cos - localZ * sin;
        float z = centerZ + localX * sin + localZ * cos;
        consumer.addVertex(pose, x, y, z).setUv(u, v).setColor(r, g, b, a);
    }
}
