// Stand-in for NeoForge (mod loader, client): makes a mod's config screen for the mods list.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;

@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {

    Screen createScreen(Minecraft minecraft, Screen modListScreen);
}
