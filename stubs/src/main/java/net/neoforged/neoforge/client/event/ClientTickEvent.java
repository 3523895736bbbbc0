// Stand-in for NeoForge's ClientTickEvent: a placeholder until the client half is built.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
}
