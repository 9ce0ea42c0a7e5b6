// Stand-in for NeoForge (mod loader): sends payloads to players. Each one is encoded and decoded with its codec, recorded
// on the player's connection, and handed to the registered client handler.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {

    /** Players this close (horizontally) track an entity. */
    private static final double TRACKING_RANGE = 128.0;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(player, payload);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
            // Tracking here is a fixed 128-block horizontal radius around the entity; NeoForge
            // instead asks the server's chunk tracker which players track it.
            if (player != entity && dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE) deliver(player, payload);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(ServerPlayer player, T payload) {
        PayloadRegistrar.Registration<T> reg =
                (PayloadRegistrar.Registration<T>) PayloadRegistrar.clientBound(payload.type().id());
        if (reg == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        reg.codec().encode(buf, payload);
        T received = reg.codec().decode(buf);
        player.connection.send(new ClientboundCustomPayloadPacket(received));
        // The client handler runs at once, on the sending thread, with the server player as its
        // context; NeoForge sends the packet over the connection and handles it on the client.
        reg.handler().handle(received, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                return player;
            }
        });
    }
}
