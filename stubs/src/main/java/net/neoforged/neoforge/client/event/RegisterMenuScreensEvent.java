// Stand-in for NeoForge's RegisterMenuScreensEvent: a placeholder until the client half is built.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
