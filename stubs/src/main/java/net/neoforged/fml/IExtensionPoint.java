// Stand-in for NeoForge's mod loader: something a mod hands to the loader through its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}
