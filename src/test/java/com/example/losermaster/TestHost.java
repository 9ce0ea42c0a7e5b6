package com.example.losermaster;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.example.host.ExampleHost;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;

/**
 * The host the tests share, booted once through the example's code: the mod loaded on the client dist with its config in
 * a temporary game folder, and one running server. Each test puts its own entities at a fresh spot far from the others.
 */
final class TestHost {

    static final Path GAME_DIR;
    static final ModContainer CONTAINER;
    static final MinecraftServer SERVER;
    static final ServerLevel LEVEL;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("loser_master");
            CONTAINER = ExampleHost.loadMod(Dist.CLIENT, GAME_DIR);
            SERVER = ExampleHost.startServer();
            LEVEL = SERVER.getAllLevels().iterator().next();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static int spots;

    private TestHost() {}

    /** The x coordinate of a spot no other test uses. */
    static double spot() {
        return 1000.0 * ++spots;
    }

    static ServerPlayer player(double x) {
        return ExampleHost.addPlayer(LEVEL, "P" + spots, x, 64, 0);
    }

    static EntityMaid maid(ServerPlayer owner, double dx) {
        return ExampleHost.addMaid(LEVEL, owner, owner.getX() + dx, owner.getY(), owner.getZ());
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) SERVER.tickServer();
    }

    /** Ticks until the game time is a multiple of 20 plus one, so the last tick ran a bond sweep. */
    static void tickPastSweep() {
        do {
            SERVER.tickServer();
        } while (LEVEL.getGameTime() % 20 != 1);
    }

    static void sneakClick(ServerPlayer player, EntityMaid maid, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.setShiftKeyDown(true);
        player.interactOn(maid, InteractionHand.MAIN_HAND);
    }

    static List<String> lines(ServerPlayer player) {
        return player.receivedMessages().stream().map(Component::getString).toList();
    }
}
