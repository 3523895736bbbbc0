// Stand-in for Minecraft's ParticleStatus: a placeholder until the client half is built.
package net.minecraft.client;

public enum ParticleStatus {
}
