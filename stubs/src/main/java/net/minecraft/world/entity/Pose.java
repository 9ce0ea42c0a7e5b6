// Stand-in for Minecraft (host game): an entity's pose.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, SITTING, SLEEPING
}
