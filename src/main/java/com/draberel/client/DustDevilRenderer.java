package com.draberel.client;

import com.draberel.ExpandedWeather2Dynamics;
import com.draberel.weather.DustDevilEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * One renderer for the dust devil, landspout, waterspout and gustnado. It draws no model: each
 * frame it hands the entity to AddonVortexParticleRenderer, which builds the particle column.
 */
public class DustDevilRenderer extends EntityRenderer<DustDevilEntity> {
    /**
     * Never drawn; the entity has no model.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath(ExpandedWeather2Dynamics.MODID, "textures/entity/dust_devil.png");

    /**
     * The tallest column AddonVortexParticleRenderer builds, in blocks above the base.
     */
    private static final double COLUMN_HEIGHT = 100.0D;

    /**
     * Sideways reach of the column: its widest ring (17 blocks) plus a gustnado's lean (about 19).
     */
    private static final double COLUMN_REACH = 40.0D;

    public DustDevilRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(DustDevilEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // The visual updates at most once per game tick, however many frames call this.
        AddonVortexParticleRenderer.tick(entity, partialTick);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(DustDevilEntity entity) {
        return TEXTURE;
    }

    /**
     * Culls against the whole particle column, so the column keeps building while it is in view
     * even when the small hitbox at its base is not.
     */
    @Override
    public boolean shouldRender(DustDevilEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        AABB column = entity.getBoundingBox().inflate(COLUMN_REACH, 0.0D, COLUMN_REACH).expandTowards(0.0D, COLUMN_HEIGHT, 0.0D);
        return frustum.isVisible(column);
    }
}
