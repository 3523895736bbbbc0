/*
 * Draws a flat display just above the SPC block's top face. It has a dark backing, a darker header
 * strip carrying two lines of text (the mode abbreviation and the current risk label), and a row
 * of six bars for risks TSTM through HIGH. The geometry goes through the radar panel render type
 * and the UV helpers, matching its POSITION_TEX_COLOR format, and the text goes through the Font
 * batch path.
 */
package com.draberel.client;

import com.draberel.spc.SpcRiskBlockEntity;
import com.draberel.weather.SpcRisk;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import org.joml.Matrix4f;

public class SpcRiskPanelRenderer implements BlockEntityRenderer<SpcRiskBlockEntity> {
    /**
     * The context is not used; the renderer keeps no state and reads everything from the block
     * entity on each frame.
     */
    public SpcRiskPanelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SpcRiskBlockEntity spc, float partialTick, PoseStack stack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        VertexConsumer consumer = buffer.getBuffer(RadarShader.radarPanel());
        PoseStack.Pose pose = stack.last();
        // Just above the top face; each later layer is raised by a few thousandths so stacked
        // quads do not z-fight.
        float y = 1.016F;
        RenderQuads.topQuadUv(consumer, pose, 0.08F, 0.08F, 0.92F, 0.92F, y, 0x66101618);
        RenderQuads.topQuadUv(consumer, pose, 0.13F, 0.16F, 0.87F, 0.44F, y + 0.002F, 0xAA071012);

        SpcRisk[] risks = {
                SpcRisk.TSTM, SpcRisk.MARGINAL, SpcRisk.SLIGHT,
                SpcRisk.ENHANCED, SpcRisk.MODERATE, SpcRisk.HIGH
        };
        float startX = 0.15F;
        // Each of the six slots is 0.70 / 6 ≈ 0.117 wide and each bar fills 86% of its slot,
        // leaving a gap. The bars span x 0.15 to about 0.834, inside the 0.08–0.92 backing.
        float width = 0.70F / risks.length;
        for (int i = 0; i < risks.length; i++) {
            float minX = startX + i * width;
            float maxX = minX + width * 0.86F;
            // The risk colour's own alpha is replaced: 0xEE for the current risk and 0x9A for the
            // others.
            int color = withAlpha(risks[i].color(), risks[i] == spc.currentRisk() ? 0xEE : 0x9A);
            RenderQuads.topQuadUv(consumer, pose, minX, 0.50F, maxX, 0.79F, y + 0.004F, color);
            if (risks[i] == spc.currentRisk()) {
                // Underline under the current bar, 0.018 thick at z = 0.82, just below the bar's
                // 0.79 edge.
                RenderQuads.topLineUv(consumer, pose, minX, 0.82F, maxX, 0.82F, 0.009F, y + 0.007F, 0xEFFFFFFF);
            }
        }

        drawText(spc, stack, buffer, packedLight);
    }

    private static void drawText(SpcRiskBlockEntity spc, PoseStack stack, MultiBufferSource buffer, int packedLight) {
        Font font = Minecraft.getInstance().font;
        // The push/pop pair keeps the text transform from leaking into the caller's pose stack.
        stack.pushPose();
        stack.translate(0.17F, 1.026F, 0.22F);
        // Rotating 90° about X lays the text flat, so the font's downward Y becomes +Z. At 0.010
        // scale the risk line, 12 units down, sits 0.12 blocks further along Z than the title.
        stack.mulPose(Axis.XP.rotationDegrees(90.0F));
        stack.scale(0.010F, 0.010F, 0.010F);
        Matrix4f matrix = stack.last().pose();
        String title = "SPC " + shortMode(spc.getMode());
        String risk = spc.currentRisk().label();
        font.drawInBatch(title, 0, 0, 0xE8F8FFFF, false, matrix, buffer, Font.DisplayMode.POLYGON_OFFSET, 0, packedLight);
        font.drawInBatch(risk, 0, 12, 0xFFFFFFFF, false, matrix, buffer, Font.DisplayMode.POLYGON_OFFSET, 0, packedLight);
        stack.popPose();
    }

    private static String shortMode(int mode) {
        // Mode 0 and any value other than 1, 2 or 3 fall back to CAT.
        return switch (mode) {
            case 1 -> "TOR";
            case 2 -> "WIND";
            case 3 -> "HAIL";
            default -> "CAT";
        };
    }

    private static int withAlpha(int argb, int alpha) {
        // Keeps the RGB bytes and swaps in the alpha: withAlpha(0xFF00FF00, 0x9A) gives
        // 0x9A00FF00.
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    @Override
    public boolean shouldRenderOffScreen(SpcRiskBlockEntity blockEntity) {
        return true;
    }
}
