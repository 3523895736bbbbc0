// Stand-in for Minecraft's Renderable: a placeholder until the client half is built.
package net.minecraft.client.gui.components;

public interface Renderable {
}
