// Stand-in for Minecraft (host game): the vanilla items the mod names.
package net.minecraft.world.item;

public final class Items {

    public static final Item PINK_PETALS = new Item(new Item.Properties());

    private Items() {}
}
