// Stand-in for Minecraft's OverlayTexture: a placeholder until the client half is built.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
