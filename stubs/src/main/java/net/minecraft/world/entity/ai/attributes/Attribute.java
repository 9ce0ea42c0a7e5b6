// Stand-in for Minecraft (host game): an entity attribute with its default and bounds.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(double defaultValue, double min, double max) {
}
