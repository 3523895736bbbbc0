// Stand-in for Minecraft's LightTexture: a placeholder until the client half is built.
package net.minecraft.client.renderer;

public class LightTexture {
}
