// Stand-in for Minecraft's Font: a placeholder until the client half is built.
package net.minecraft.client.gui;

public class Font {
}
