// Stand-in for Minecraft's Camera: placed at the player's eyes, turned by the player's rotation.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private Entity entity;
    private final Quaternionf rotation = new Quaternionf();
    private boolean initialized;

    /**
     * partialTick is ignored, and the entity's current position and rotation are used. Vanilla
     * interpolates between ticks here and can move the camera back for third person.
     */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.initialized = true;
        this.position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        setRotation(entity.getYRot(), entity.getXRot());
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation);
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Always false in this stub; vanilla returns whether setup was asked for a third-person view.
     */
    public boolean isDetached() {
        return false;
    }
}
