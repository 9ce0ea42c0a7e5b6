// Stand-in for Minecraft (host game): a network packet.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
