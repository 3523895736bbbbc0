// Stand-in for Minecraft's RegistryAccess: the registry handle given to byte buffers and saves (carries nothing).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
