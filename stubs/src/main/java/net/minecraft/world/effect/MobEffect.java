// Stand-in for Minecraft (host game): a status effect.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

/**
 * Takes a beneficial flag, not the game's category and colour.
 */
public class MobEffect {

    private final String descriptionId;
    private final boolean beneficial;

    public MobEffect(String descriptionId, boolean beneficial) {
        this.descriptionId = descriptionId;
        this.beneficial = beneficial;
    }

    public boolean isBeneficial() {
        return beneficial;
    }

    public Component getDisplayName() {
        return Component.translatable(descriptionId);
    }
}
