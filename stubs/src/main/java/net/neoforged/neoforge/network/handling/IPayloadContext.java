// Stand-in for NeoForge (mod loader): what a payload handler is given along with the payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    /** Runs the work on the game's main thread (here: at once). */
    CompletableFuture<Void> enqueueWork(Runnable work);

    Player player();
}
