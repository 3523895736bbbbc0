// Stand-in for Minecraft's EntityRenderDispatcher: holds the frame's camera orientation.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();

    /**
     * Vanilla's prepare also takes the level and targeted entity.
     */
    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
