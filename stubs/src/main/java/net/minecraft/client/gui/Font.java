// Stand-in for Minecraft's Font: widths from the default font's glyph advances (most glyphs 6 px); text
// drawn in a batch is recorded in the buffer source (where its first glyph lands after the pose), not drawn.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        // Every char is counted, so formatting codes add width here. Vanilla's font skips them.
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    private static int advance(char c) {
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if ("`l".indexOf(c) >= 0) return 3;
        if (" It[]".indexOf(c) >= 0) return 4;
        if ("\"()*<>fk{}".indexOf(c) >= 0) return 5;
        if (c == '@' || c == '~') return 7;
        return 6;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
            if (width > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix, MultiBufferSource buffer,
                           DisplayMode displayMode, int backgroundColor, int packedLight) {
        // Only a BufferSource gets anything, and only the text, its colour and the transformed
        // start point. Shadow, mode, background and light are ignored, while vanilla emits glyph
        // quads.
        if (buffer instanceof MultiBufferSource.BufferSource source) {
            Vector3f at = matrix.transformPosition(x, y, 0.0F, new Vector3f());
            source.recordText(text, color, at.x(), at.y(), at.z());
        }
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix, MultiBufferSource buffer,
                           DisplayMode displayMode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, dropShadow, matrix, buffer, displayMode, backgroundColor, packedLight);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
