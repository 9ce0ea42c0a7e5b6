// Stand-in for Minecraft (host game): chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GOLD, GRAY, ITALIC, LIGHT_PURPLE, RED, WHITE
}
