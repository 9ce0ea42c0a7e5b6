// Stand-in for Minecraft (host game): a player's game-mode abilities.
package net.minecraft.world.entity.player;

public class Abilities {

    /** Creative mode: items are not used up. */
    public boolean instabuild;
}
