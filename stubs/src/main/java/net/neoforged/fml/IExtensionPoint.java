// Stand-in for FML's IExtensionPoint marker (e.g. the config screen factory).
package net.neoforged.fml;

public interface IExtensionPoint {
}
