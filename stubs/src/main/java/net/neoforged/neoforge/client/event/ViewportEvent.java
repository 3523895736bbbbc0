// Stand-in for NeoForge's ViewportEvent: a placeholder until the client half is built.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
}
