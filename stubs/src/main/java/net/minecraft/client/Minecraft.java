// Stand-in for Minecraft (host game, client): the client, with the level it shows.
package net.minecraft.client;

import net.minecraft.world.level.Level;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** The level the client shows; null until one is loaded. */
    public Level level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
