// Stand-in for Minecraft's MultiBufferSource: a placeholder until the client half is built.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
