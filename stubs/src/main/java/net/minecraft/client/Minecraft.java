// Stand-in for Minecraft's Minecraft: a placeholder until the client half is built.
package net.minecraft.client;

public class Minecraft {
}
