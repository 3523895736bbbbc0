// Stand-in for Minecraft's TextureAtlasSprite: a placeholder until the client half is built.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
