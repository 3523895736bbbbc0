// Stand-in for Minecraft's RenderType: a placeholder until the client half is built.
package net.minecraft.client.renderer;

public class RenderType {
}
