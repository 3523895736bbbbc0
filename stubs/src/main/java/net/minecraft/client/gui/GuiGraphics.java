// Stand-in for Minecraft's GuiGraphics: records what a screen or overlay draws (fills, outlines, text,
// blits) in GUI coordinates after the pose's translation; the host reads the record.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Calls are recorded instead of drawn, unlike Minecraft, which renders them. Positions are rounded
 * to whole pixels after the pose's translation. Fills with zero width or height are dropped rather
 * than drawn.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<String> blits = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    // host: one drawn string and one filled rectangle.
    public record Text(String text, int x, int y, int color) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "\"%s\" at %d,%d #%08X", text, x, y, color);
        }
    }

    public record Fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    private int[] at(int x, int y) {
        Vector3f v = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        return new int[] {Math.round(v.x()), Math.round(v.y())};
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        int[] a = at(Math.min(minX, maxX), Math.min(minY, maxY));
        int[] b = at(Math.max(minX, maxX), Math.max(minY, maxY));
        if (a[0] != b[0] && a[1] != b[1]) {
            fills.add(new Fill(a[0], a[1], b[0], b[1], color));
        }
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int[] a = at(x, y);
        texts.add(new Text(text, a[0], a[1], color));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * Only the texture, moved position and size are recorded, and u, v and the texture size are
     * ignored, whereas Minecraft draws that region of the texture.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        int[] a = at(x, y);
        blits.add(texture + " at " + a[0] + "," + a[1] + " " + width + "x" + height);
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture, x, y, u, v, width, height, 256, 256);
    }

    // host: what was drawn.
    public List<Text> texts() {
        return texts;
    }

    public List<Fill> fills() {
        return fills;
    }

    public List<String> blits() {
        return blits;
    }
}
