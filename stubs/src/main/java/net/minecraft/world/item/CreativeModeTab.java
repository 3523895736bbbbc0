// Stand-in for Minecraft's CreativeModeTab: only used as the type of the tab keys.
package net.minecraft.world.item;

public class CreativeModeTab {
}
