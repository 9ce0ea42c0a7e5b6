// Stand-in for Minecraft (host game): a sound channel.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
