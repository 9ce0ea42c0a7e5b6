// Stand-in for Minecraft (host game): a network buffer for play-phase payloads.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
