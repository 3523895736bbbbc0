// Stand-in for Minecraft's ParticleStatus: the particles video option.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
