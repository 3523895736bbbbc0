// Stand-in for Minecraft's HolderLookup: only the Provider handle passed to save/load methods.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
