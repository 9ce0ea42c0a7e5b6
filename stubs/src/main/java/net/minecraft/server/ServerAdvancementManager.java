// Stand-in for Minecraft (host game): the advancements loaded from data/<ns>/advancement/*.json on the classpath.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {

    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager() {
        try {
            Enumeration<URL> roots = getClass().getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Roots inside jar files are skipped, so only plain classpath directories are
                // read, while Minecraft loads advancements from every data pack.
                if (!"file".equals(root.getProtocol())) continue;
                try (Stream<Path> files = Files.walk(Path.of(root.toURI()))) {
                    // Only files directly inside an advancement folder load here, while Minecraft
                    // also loads nested folders as ids with slashes.
                    files.filter(f -> f.getParent().getFileName().toString().equals("advancement")
                            && f.toString().endsWith(".json")).forEach(this::load);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot load advancements", e);
        }
    }

    private void load(Path file) {
        String namespace = file.getParent().getParent().getFileName().toString();
        String name = file.getFileName().toString().replace(".json", "");
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
            // Only the criteria names are kept; parent, display, rewards and requirements are
            // ignored, unlike Minecraft.
            advancements.put(id, new AdvancementHolder(id, new Advancement(json.getAsJsonObject("criteria").keySet())));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
