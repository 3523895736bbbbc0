// Stand-in for Minecraft's Screen: a placeholder until the client half is built.
package net.minecraft.client.gui.screens;

public class Screen {
}
