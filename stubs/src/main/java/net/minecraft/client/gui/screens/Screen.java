// Stand-in for Minecraft (host game, client): a GUI screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {

    private final Component title;

    protected Screen(Component title) {
        this.title = title;
    }
}
