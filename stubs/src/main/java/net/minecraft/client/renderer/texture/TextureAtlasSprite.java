// Stand-in for Minecraft's TextureAtlasSprite: a named sprite on an atlas with its UV rectangle.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0, u1, v0, v1;

    // host: a named sprite covering the whole particle atlas (Weather2's particle sprites are made this way).
    public TextureAtlasSprite(ResourceLocation name) {
        this(ResourceLocation.withDefaultNamespace("textures/atlas/particles.png"), name, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    // host: the sprite's id (vanilla: contents().name()).
    public ResourceLocation getName() {
        return name;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    public float getU(float offset) {
        return u0 + (u1 - u0) * offset;
    }

    public float getV(float offset) {
        return v0 + (v1 - v0) * offset;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + name + "', atlas='" + atlasLocation + "'}";
    }
}
