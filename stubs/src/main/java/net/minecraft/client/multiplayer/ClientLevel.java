// Stand-in for Minecraft's ClientLevel: a placeholder until the client half is built.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
