// Stand-in for NeoForge's RegisterShadersEvent: a placeholder until the client half is built.
package net.neoforged.neoforge.client.event;

public class RegisterShadersEvent {
}
