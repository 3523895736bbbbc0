// Stand-in for Minecraft's SoundInstance: a placeholder until the client half is built.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
