// Stand-in for Minecraft's AbstractContainerScreen: a placeholder until the client half is built.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}
