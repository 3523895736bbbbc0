/*
 * Draws the anemometer from flat coloured quads instead of a model: a thin grey mast from the
 * block floor to its top, then four arms and cups just above the top face. The arms and cups turn
 * with the interpolated angle from the block entity.
 */
package com.draberel.client;

import com.draberel.anemometer.AnemometerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

public class AnemometerRenderer implements BlockEntityRenderer<AnemometerBlockEntity> {
    public AnemometerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(AnemometerBlockEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lightning());
        PoseStack.Pose pose = poseStack.last();
        RenderQuads.quad(consumer, pose, 0.47F, 0.0F, 0.47F, 0.53F, 1.0F, 0.53F, 0xFF9CA3AF);

        float spin = entity.getRenderAngle(partialTick) * Mth.DEG_TO_RAD;
        for (int i = 0; i < 4; ++i) {
            // The arms are a quarter turn apart, and the cups sit 0.28 blocks from the block
            // centre.
            float yaw = spin + i * Mth.HALF_PI;
            float x = 0.5F + Mth.cos(yaw) * 0.28F;
            float z = 0.5F + Mth.sin(yaw) * 0.28F;
            // The arm is the box between the centre and the cup, padded by 0.015. At yaw 0 the cup
            // is at x 0.78, z 0.5, so the arm covers x 0.485 to 0.795 and z 0.485 to 0.515.
            RenderQuads.topQuad(consumer, pose, Math.min(0.5F, x) - 0.015F, Math.min(0.5F, z) - 0.015F,
                    Math.max(0.5F, x) + 0.015F, Math.max(0.5F, z) + 0.015F, 1.03F, 0xFFE5E7EB);
            // The cup is drawn at 1.05, above the arm at 1.03, so the two never share a plane.
            RenderQuads.topQuad(consumer, pose, x - 0.045F, z - 0.045F, x + 0.045F, z + 0.045F, 1.05F, 0xFF7DD3FC);
        }
    }
}
