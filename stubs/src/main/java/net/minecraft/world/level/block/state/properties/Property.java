// Stand-in for Minecraft (host game): a block state property with its default value.
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name, T defaultValue) {
}
