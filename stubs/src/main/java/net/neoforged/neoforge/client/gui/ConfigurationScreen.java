// Stand-in for NeoForge's ConfigurationScreen: a placeholder until the client half is built.
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
}
