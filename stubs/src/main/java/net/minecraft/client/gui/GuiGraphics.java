// Stand-in for Minecraft's GuiGraphics: a placeholder until the client half is built.
package net.minecraft.client.gui;

public class GuiGraphics {
}
