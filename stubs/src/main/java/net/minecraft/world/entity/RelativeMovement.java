// Stand-in for Minecraft (host game): which coordinates of a teleport are relative.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT
}
