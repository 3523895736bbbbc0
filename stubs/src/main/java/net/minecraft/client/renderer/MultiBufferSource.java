// Stand-in for Minecraft's MultiBufferSource: hands out one recording BufferBuilder per render type;
// BufferSource "draws" a batch by adding what was built to its tally (primitives, colours, bounds, text)
// that the host reads and prints.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(BufferBuilder sharedBuffer) {
        return new BufferSource();
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        private final Map<String, Drawn> drawn = new LinkedHashMap<>();
        private final List<Text> texts = new ArrayList<>();

        // host: a fresh source with nothing drawn.
        public BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, type -> new BufferBuilder(type.mode()));
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(pending.keySet())) {
                endBatch(type);
            }
        }

        public void endLastBatch() {
            endBatch();
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = pending.remove(renderType);
            if (builder == null || builder.vertexCount() == 0) {
                return;
            }
            RenderStateShard.ShaderStateShard shaderState = renderType.shaderState();
            if (shaderState != null && shaderState.shader() != null && shaderState.shader().get() == null) {
                throw new IllegalStateException("Drawing " + renderType + " without its shader (not loaded)");
            }
            Drawn tally = drawn.computeIfAbsent(renderType.toString(), name -> new Drawn(builder.mode()));
            tally.add(builder);
        }

        // host: Font.drawInBatch records the text it lays out here (x, y, z after the pose).
        public void recordText(String text, int color, float x, float y, float z) {
            texts.add(new Text(text, color, x, y, z));
        }

        // host: per render type what the batches drew since the last call, and the texts; then forgotten.
        public Map<String, Drawn> drainDrawn() {
            Map<String, Drawn> out = new LinkedHashMap<>(drawn);
            drawn.clear();
            return out;
        }

        public List<Text> drainTexts() {
            List<Text> out = new ArrayList<>(texts);
            texts.clear();
            return out;
        }
    }

    // host: one text laid out by Font.drawInBatch, where its first glyph landed.
    record Text(String text, int color, float x, float y, float z) {
        public Text offset(double dx, double dy, double dz) {
            return new Text(text, color, (float) (x - dx), (float) (y - dy), (float) (z - dz));
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "\"%s\" #%08X at %.2f,%.2f,%.2f", text, color, x, y, z);
        }
    }

    // host: the tally of one render type's drawn batches.
    final class Drawn {
        public final String primitive;
        public int primitives;
        public int vertices;
        public final Map<Integer, Integer> colors = new LinkedHashMap<>();
        public final float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        public final float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};

        Drawn(com.mojang.blaze3d.vertex.VertexFormat.Mode mode) {
            this.primitive = mode == com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS ? "quads" : mode.name().toLowerCase(Locale.ROOT);
        }

        void add(BufferBuilder builder) {
            primitives += builder.primitiveCount();
            vertices += builder.vertexCount();
            builder.colors().forEach((color, count) -> colors.merge(color, count, Integer::sum));
            float[] bmin = builder.min();
            float[] bmax = builder.max();
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], bmin[i]);
                max[i] = Math.max(max[i], bmax[i]);
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d %s, %d colours, bounds %.2f,%.2f,%.2f .. %.2f,%.2f,%.2f",
                    primitives, primitive, colors.size(), min[0], min[1], min[2], max[0], max[1], max[2]);
        }
    }
}
