// Stand-in for Minecraft's EntityRenderer: vanilla's culling (distance from the box size, then the
// frustum against the box) and an empty render (no name tags).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        AABB box = entity.getBoundingBox();
        // Takes the largest side, not vanilla's average side times the entity view scale.
        double size = Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
        if (Double.isNaN(size) || size == 0.0D) {
            size = 1.0D;
        }
        size *= 64.0D;
        if (entity.distanceToSqr(camX, camY, camZ) >= size * size) {
            return false;
        }
        return frustum.isVisible(box.inflate(0.5D));
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    /**
     * Empty; vanilla's draws the name tag when shown.
     */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }
}
