// Stand-in for Minecraft's BufferBuilder: the VertexConsumer a render type's buffer hands out. It draws
// nothing; it records what was built: the vertex count, the colours used and the bounds of the positions.
package com.mojang.blaze3d.vertex;

import java.util.LinkedHashMap;
import java.util.Map;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private int vertices;
    private final Map<Integer, Integer> colors = new LinkedHashMap<>();
    private final float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
    private final float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};

    public BufferBuilder(VertexFormat.Mode mode) {
        this.mode = mode;
    }

    /**
     * Only counts the vertex and widens the bounds; Minecraft's BufferBuilder writes the position
     * into its vertex buffer.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        float[] p = {x, y, z};
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(min[i], p[i]);
            max[i] = Math.max(max[i], p[i]);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int argb = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        colors.merge(argb, 1, Integer::sum);
        return this;
    }

    /**
     * UVs, overlay, light and normals are dropped here, unlike Minecraft's BufferBuilder, which
     * writes them into the vertex.
     */
    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    // host: what was built.
    public int vertexCount() {
        return vertices;
    }

    public int primitiveCount() {
        return vertices / mode.primitiveLength;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public Map<Integer, Integer> colors() {
        return colors;
    }

    public float[] min() {
        return min.clone();
    }

    public float[] max() {
        return max.clone();
    }
}
