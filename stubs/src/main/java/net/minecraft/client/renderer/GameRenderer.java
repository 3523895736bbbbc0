// Stand-in for Minecraft's GameRenderer: a placeholder until the client half is built.
package net.minecraft.client.renderer;

public class GameRenderer {
}
