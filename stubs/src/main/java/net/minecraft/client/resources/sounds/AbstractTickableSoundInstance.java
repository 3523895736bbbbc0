// Stand-in for Minecraft's AbstractTickableSoundInstance: a placeholder until the client half is built.
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
