// Stand-in for Minecraft (host game) and NeoForge's global loot modifiers: rolls the loot tables in data/<ns>/loot_table
// and applies the neoforge:add_table modifiers listed in data/neoforge/loot_modifiers/global_loot_modifiers.json.
package net.minecraft.world.level.storage.loot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

/**
 * Each table and modifier file is read from the classpath on every roll, where Minecraft loads
 * them once at data reload. Only neoforge:add_table modifiers are accepted, and any other type
 * throws. Global modifiers apply only in entityLoot, not to every table roll as in NeoForge. Pool
 * rolls must be a plain number, so number providers and bonus rolls are not read. Entries are read
 * as weighted plain items: entry types, entry conditions, quality and item functions are ignored,
 * so each pick gives one item.
 */
public final class LootTable {

    private static final String TABLE_ID_CONDITION = "neoforge:loot_table_id";

    private LootTable() {}

    /** The loot of a dead entity: its own table, entities/<type>, then the global modifiers. */
    public static List<ItemStack> entityLoot(Entity entity, LootContext ctx) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (type == null) return new ArrayList<>();
        ResourceLocation tableId = ResourceLocation.fromNamespaceAndPath(type.getNamespace(), "entities/" + type.getPath());
        List<ItemStack> loot = roll(tableId, ctx);
        try {
            for (URL url : Collections.list(LootTable.class.getClassLoader()
                    .getResources("data/neoforge/loot_modifiers/global_loot_modifiers.json"))) {
                for (JsonElement entry : parse(url.openStream()).getAsJsonArray("entries")) {
                    ResourceLocation id = ResourceLocation.parse(entry.getAsString());
                    JsonObject modifier = read(id.getNamespace(), "loot_modifiers/" + id.getPath());
                    if (!"neoforge:add_table".equals(modifier.get("type").getAsString())) {
                        throw new IllegalStateException("Unsupported loot modifier type in " + id);
                    }
                    if (conditionsPass(modifier, tableId, ctx)) {
                        loot.addAll(roll(ResourceLocation.parse(modifier.get("table").getAsString()), ctx));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the global loot modifiers", e);
        }
        return loot;
    }

    /** Rolls a table: each pool whose conditions pass picks `rolls` weighted item entries; a missing table gives nothing. */
    public static List<ItemStack> roll(ResourceLocation tableId, LootContext ctx) {
        List<ItemStack> out = new ArrayList<>();
        JsonObject table = read(tableId.getNamespace(), "loot_table/" + tableId.getPath());
        if (table == null) return out;
        for (JsonElement p : table.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditionsPass(pool, tableId, ctx)) continue;
            List<JsonObject> entries = new ArrayList<>();
            int total = 0;
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                entries.add(e.getAsJsonObject());
                total += weight(e.getAsJsonObject());
            }
            for (int i = 0; i < pool.get("rolls").getAsInt() && total > 0; i++) {
                int r = ctx.getRandom().nextInt(total);
                for (JsonObject entry : entries) {
                    r -= weight(entry);
                    if (r < 0) {
                        out.add(new ItemStack(item(entry.get("name").getAsString())));
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }

    private static Item item(String name) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(name));
        if (item == null) throw new IllegalStateException("Unknown item in loot data: " + name);
        return item;
    }

    /** Each condition is found in the loot condition registry and read with its codec. */
    private static boolean conditionsPass(JsonObject owner, ResourceLocation tableId, LootContext ctx) {
        if (!owner.has("conditions")) return true;
        for (JsonElement c : owner.getAsJsonArray("conditions")) {
            JsonObject json = c.getAsJsonObject();
            String name = json.get("condition").getAsString();
            if (TABLE_ID_CONDITION.equals(name)) {
                if (!tableId.toString().equals(json.get("loot_table_id").getAsString())) return false;
                continue;
            }
            LootItemConditionType type = BuiltInRegistries.LOOT_CONDITION_TYPE.get(ResourceLocation.parse(name));
            if (type == null) throw new IllegalStateException("Unknown loot condition " + name);
            if (!type.codec().decode(json).test(ctx)) return false;
        }
        return true;
    }

    private static JsonObject read(String namespace, String path) {
        InputStream in = LootTable.class.getClassLoader().getResourceAsStream("data/" + namespace + "/" + path + ".json");
        return in == null ? null : parse(in);
    }

    private static JsonObject parse(InputStream in) {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read loot data", e);
        }
    }
}
