// Stand-in for Minecraft's Button: a placeholder until the client half is built.
package net.minecraft.client.gui.components;

public class Button {
}
