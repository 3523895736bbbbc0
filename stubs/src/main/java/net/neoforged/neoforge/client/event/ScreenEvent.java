// Stand-in for NeoForge's ScreenEvent: a placeholder until the client half is built.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
}
