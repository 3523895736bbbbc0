// Stand-in for Minecraft's BlockEntityRenderer: a placeholder until the client half is built.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer {
}
