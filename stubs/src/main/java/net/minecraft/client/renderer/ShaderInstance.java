// Stand-in for Minecraft's ShaderInstance: a placeholder until the client half is built.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
