// Stand-in for Minecraft (host game): registry access handed to saved-data code.
package net.minecraft.core;

public interface HolderLookup {

    interface Provider {
    }
}
