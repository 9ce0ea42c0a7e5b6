/*
 * Adds extras when a living entity whose registry id matches FAIRY_ENTITY_ID drops its loot on the
 * server. Each entity UUID is handled at most once, through the static HANDLED map, which all
 * instances share and which holds the game time each UUID was first seen. If both config flags are
 * on, a charm item is spawned at the body. If the existing drop list already contains the echo
 * item and the killer is a player, that player gets a message. All failures are caught and logged,
 * so the drop event itself is never interrupted.
 */
package com.example.losermaster;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * 当「女仆·妖精」（{@code touhou_little_maid:fairy}）掉落物品时，触发以下效果：
 * <ol>
 *     <li>若配置开启，额外掉落一个未激活的魂符（{@code touhou_little_maid:smart_slab_init}）；</li>
 *     <li>若掉落中含有爱的回响且击杀者为玩家，向该玩家发送一条叙事文字
 *     （"终于...找到你了......请不要悲伤，我永远在你身边"）。</li>
 * </ol>
 */
public class FairyDropHandler {

    /**
     * Compared with the entity type's registry key rendered as "namespace:path", so the exact
     * string form matters.
     */
    private static final String FAIRY_ENTITY_ID = "touhou_little_maid:fairy";
    private static final String CHARM_ITEM_ID = "touhou_little_maid:smart_slab_init";
    private static final String ECHO_ITEM_ID = "loser_master:echo_of_love";
    private static final String MSG_FAIRY = "终于...找到你了......请不要悲伤，我永远在你身边";

    // 按实体去重：同一只妖精的掉落事件只处理一次
    private static final Map<UUID, Long> HANDLED = new HashMap<>();
    /**
     * Age in game ticks (one hour at the normal 20 ticks per second) after which a HANDLED entry
     * may be pruned.
     */
    private static final long KEEP_TICKS = 72000L;

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            // Client-side drop events are ignored, and the pattern binding supplies the
            // ServerLevel needed for time and spawning.
            if (entity == null || !(entity.level() instanceof ServerLevel level)) {
                return;
            }

            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (type == null || !FAIRY_ENTITY_ID.equals(type.toString())) {
                return;
            }

            long now = level.getGameTime();
            // A repeat drop event for the same entity is ignored until its entry is pruned.
            if (HANDLED.containsKey(entity.getUUID())) {
                return;
            }
            HANDLED.put(entity.getUUID(), now);
            // Pruning starts only once the map exceeds 512 entries and removes only entries older
            // than KEEP_TICKS, so the map can stay above 512 when all entries are recent. For
            // example, with now=100000 an entry from 20000 (age 80000) is removed and one from
            // 30000 (age 70000) is kept.
            if (HANDLED.size() > 512) {
                HANDLED.entrySet().removeIf(e -> now - e.getValue() > KEEP_TICKS);
            }

            // Null when there is no damage source or the source credits no entity.
            Entity killer = event.getSource() == null ? null : event.getSource().getEntity();
            // Checked before dropCharm runs; the charm is spawned as its own entity rather than
            // added to event.getDrops(), so it never counts here.
            boolean droppedEcho = containsEcho(event.getDrops());

            // The charm depends only on these two flags, not on the killer or on whether the echo
            // dropped.
            if (LoserMasterConfig.fairyEchoEnabled && LoserMasterConfig.fairyDropExtraCharm) {
                dropCharm(level, entity);
            }

            // The message needs both conditions; an echo drop without a player killer is only
            // logged.
            if (droppedEcho && killer instanceof Player player) {
                player.sendSystemMessage(Component.literal(MSG_FAIRY));
                LoserMaster.log("女仆妖精：已掉落爱的回响，并向击杀者发送叙事文字。");
            } else if (droppedEcho) {
                LoserMaster.log("女仆妖精：已掉落爱的回响，但击杀者不是玩家，未发送文字。");
            }
        } catch (Throwable t) {
            LoserMaster.logError("处理女仆妖精掉落时出错（已忽略）", t);
        }
    }

    /**
     * Resolves the echo id to an Item on every call and compares drop stacks by item identity. It
     * returns false for a null list, an id that fails to parse or resolve, or any exception.
     */
    private boolean containsEcho(Iterable<ItemEntity> drops) {
        try {
            if (drops == null) {
                return false;
            }
            ResourceLocation rl = ResourceLocation.tryParse(ECHO_ITEM_ID);
            if (rl == null) {
                return false;
            }
            Item item = BuiltInRegistries.ITEM.get(rl);
            if (item == null) {
                return false;
            }
            for (ItemEntity d : drops) {
                if (d == null) {
                    continue;
                }
                ItemStack stack = d.getItem();
                if (stack.getItem() == item) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            LoserMaster.logError("检查掉落列表失败", t);
            return false;
        }
    }

    /**
     * Spawns a single charm stack half a block above the entity's feet position. It logs and
     * returns without spawning when the id cannot be resolved.
     */
    private void dropCharm(ServerLevel level, LivingEntity entity) {
        try {
            ResourceLocation itemId = ResourceLocation.tryParse(CHARM_ITEM_ID);
            if (itemId == null) {
                return;
            }
            Item item = BuiltInRegistries.ITEM.get(itemId);
            if (item == null) {
                LoserMaster.log("未找到魂符物品：" + CHARM_ITEM_ID);
                return;
            }
            ItemStack stack = new ItemStack(item);
            ItemEntity entityItem = new ItemEntity(
                    level,
                    entity.getX(),
                    entity.getY() + 0.5D,
                    entity.getZ(),
                    stack
            );
            // Gives the charm the usual short delay before it can be picked up, as ordinary drops
            // have.
            entityItem.setDefaultPickUpDelay();
            level.addFreshEntity(entityItem);
            LoserMaster.log("女仆妖精：已掉落未激活魂符 " + CHARM_ITEM_ID);
        } catch (Throwable t) {
            LoserMaster.logError("掉落魂符失败", t);
        }
    }
}
