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
import net.minecraft.world.phys.Vec3;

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
     * Sideways reach of the column's rings: the widest, a gustnado's ground ring, is 17 blocks plus 10% waviness.
     */
    private static final double COLUMN_REACH = 20.0D;

    /**
     * How far the column can lean along the entity's motion: a gustnado's top, about 19 blocks.
     */
    private static final double COLUMN_LEAN = 20.0D;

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
        Vec3 motion = entity.getDeltaMovement();
        Vec3 lean = motion.horizontalDistanceSqr() > 1.0e-6D ? new Vec3(motion.x, 0.0D, motion.z).normalize().scale(COLUMN_LEAN) : Vec3.ZERO;
        AABB column = entity.getBoundingBox().inflate(COLUMN_REACH, 0.0D, COLUMN_REACH).expandTowards(lean.x, COLUMN_HEIGHT, lean.z);
        return frustum.isVisible(column);
    }
}
