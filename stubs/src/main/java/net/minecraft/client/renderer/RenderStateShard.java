// Stand-in for Minecraft's RenderStateShard: a placeholder until the client half is built.
package net.minecraft.client.renderer;

public class RenderStateShard {
}
