// The host's part, as the mod loader and the maid mod would play it: loads the mod, starts a stand-in server with one
// operator and his maid, then runs each line of standard input as his command and prints the chat lines he receives.
package com.example.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import com.example.losermaster.LoserMaster;
import com.github.tartaricacid.touhoulittlemaid.TouhouLittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ExampleHost {

    private ExampleHost() {}

    /**
     * As the mod loader does: constructs the mod with a mod bus and its container, fills the registries, registers the
     * payloads, then lets the maid mod bind each extension's baubles. Returns the mod's container.
     */
    public static ModContainer loadMod(Dist dist, Path gameDir) throws Exception {
        FMLEnvironment.dist = dist;
        FMLPaths.loadAbsolutePaths(gameDir);
        TouhouLittleMaid.registerContent();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(LoserMaster.MOD_ID);
        new LoserMaster(modBus, container);
        for (Registry<?> registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.CREATIVE_MODE_TAB,
                BuiltInRegistries.LOOT_CONDITION_TYPE, NeoForgeRegistries.ATTACHMENT_TYPES)) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        bindMaidExtensions();
        return container;
    }

    /** As the maid mod does: every class of the mod marked @LittleMaidExtension binds its baubles. */
    private static void bindMaidExtensions() throws Exception {
        Path classes = Path.of(LoserMaster.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        BaubleManager manager = new BaubleManager();
        try (Stream<Path> files = Files.walk(classes.resolve("com/example/losermaster"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = classes.relativize(file).toString().replace(".class", "").replace('/', '.');
                Class<?> type = Class.forName(name, false, ExampleHost.class.getClassLoader());
                if (type.isAnnotationPresent(LittleMaidExtension.class)) {
                    ((ILittleMaid) type.getDeclaredConstructor().newInstance()).bindMaidBauble(manager);
                }
            }
        }
    }

    /** Starts a server with one level, makes it the current server and lets the mods add their commands. */
    public static MinecraftServer startServer() {
        MinecraftServer server = new MinecraftServer();
        server.createLevel(0L);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        return server;
    }

    public static ServerPlayer addPlayer(ServerLevel level, String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, name);
        player.setPos(x, y, z);
        level.addFreshEntity(player);
        return player;
    }

    public static EntityMaid addMaid(ServerLevel level, Player owner, double x, double y, double z) {
        EntityMaid maid = new EntityMaid(level);
        maid.setOwnerUUID(owner.getUUID());
        maid.setPos(x, y, z);
        level.addFreshEntity(maid);
        return maid;
    }

    public static void main(String[] args) throws Exception {
        loadMod(Dist.DEDICATED_SERVER, Path.of("run"));
        MinecraftServer server = startServer();
        ServerLevel level = server.getAllLevels().iterator().next();
        ServerPlayer player = addPlayer(level, "Master", 0, 64, 0);
        server.getPlayerList().op(player.getUUID());
        addMaid(level, player, 3, 64, 0);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int printed = 0;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            for (int i = 0; i < 20; i++) server.tickServer();
            System.out.println("> " + line);
            try {
                server.getCommands().getDispatcher().execute(line.strip().replaceFirst("^/", ""),
                        player.createCommandSourceStack());
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
            List<net.minecraft.network.chat.Component> lines = player.receivedMessages();
            for (; printed < lines.size(); printed++) System.out.println(lines.get(printed).getString());
        }
        ServerLifecycleHooks.handleServerStopping(server);
    }
}
