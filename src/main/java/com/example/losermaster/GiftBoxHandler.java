/*
 * Rewards the nearest player when an entity of the BOX_ENTITY_ID type joins a server level. The
 * steps run in a fixed order: prune the GRANTED map, skip boxes already recorded (or whose
 * passengers are), find a player within the configured radius, record the box and its passengers,
 * then roll the configured percentage. The reward is one echo item plus a system message. GRANTED
 * is static and shared across instances, so the same box re-joining a level later is skipped.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * 监听 {@code touhou_little_maid:box} 实体进入世界，实现：
 * <ol>
 *     <li>该实体或其任一乘客已处理过时跳过；</li>
 *     <li>{@link LoserMasterConfig#rewardRadius} 范围内无玩家时不发放，也不登记；</li>
 *     <li>以 {@link LoserMasterConfig#summonChance} 百分比概率给最近一名玩家
 *     一个 {@code loser_master:echo_of_love}；</li>
 *     <li>同时向该玩家发送一条系统消息 "终于...找到这个有你在的世界了"。</li>
 * </ol>
 */
public class GiftBoxHandler {

    private static final String BOX_ENTITY_ID = "touhou_little_maid:box";
    private static final String MSG_SUMMON = "终于...找到这个有你在的世界了";

    // 已处理的盒子及其乘客 UUID 与登记时间（游戏 tick）；记录达到 512 条时剔除超过 KEEP_TICKS 的旧条目。
    private static final Map<UUID, Long> GRANTED = new HashMap<>();
    /**
     * Age in game ticks after which a GRANTED entry may be removed by cleanUp.
     */
    private static final long KEEP_TICKS = 72000L;

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        try {
            Entity entity = event.getEntity();
            // Only server levels are handled; client join events return here.
            if (entity == null || !(event.getLevel() instanceof ServerLevel level)) {
                return;
            }

            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (type == null || !BOX_ENTITY_ID.equals(type.toString())) {
                return;
            }

            long now = level.getGameTime();
            // Runs before the skip check, so an entry older than KEEP_TICKS that is pruned here
            // lets the same box be rewarded again.
            cleanUp(now);

            // 盒子本身或其乘客已处理过，跳过
            if (isGranted(entity.getUUID()) || hasGrantedPassenger(entity)) {
                return;
            }

            // The radius comes from config and is passed on as the amount the box's bounding box
            // is inflated.
            Player player = nearestPlayer(level, entity, LoserMasterConfig.rewardRadius);
            // Because nothing is recorded here, a later join of the same box with a player nearby
            // can still be rewarded.
            if (player == null) {
                // 近处无玩家 → 不计入去重
                return;
            }

            // 先登记去重（含乘客），再按概率判定
            GRANTED.put(entity.getUUID(), now);
            // Passengers are recorded too, so hasGrantedPassenger can skip a different box entity
            // that carries the same passenger.
            for (Entity passenger : entity.getPassengers()) {
                GRANTED.put(passenger.getUUID(), now);
            }

            int chance = LoserMasterConfig.summonChance;
            if (chance <= 0) {
                return; // 概率为 0 时不附赠
            }
            // nextDouble() times 100 gives a roll in [0, 100). With chance 30, a roll of 29.9
            // grants and 30.0 does not; a chance of 100 or more always grants.
            if (level.getRandom().nextDouble() * 100.0 >= chance) {
                return; // 未命中
            }
            ItemStack echo = new ItemStack(ModItems.ECHO_OF_LOVE.get());
            // When addItem reports failure, the stack is dropped at the player instead of being
            // lost.
            if (!player.addItem(echo)) {
                player.drop(echo, false);
            }
            player.sendSystemMessage(Component.literal(MSG_SUMMON));
            LoserMaster.log("祭坛附赠：已给予 " + player.getName().getString()
                    + " 一个爱的回响。");
        } catch (Throwable t) {
            LoserMaster.logError("处理礼物盒附赠时出错（已忽略）", t);
        }
    }

    /**
     * A null id is treated as not granted.
     */
    private static boolean isGranted(UUID id) {
        return id != null && GRANTED.containsKey(id);
    }

    /**
     * Any exception while reading passengers counts as no match, so the box is not skipped.
     */
    private static boolean hasGrantedPassenger(Entity entity) {
        try {
            for (Entity p : entity.getPassengers()) {
                if (isGranted(p.getUUID())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The check is inclusive, so pruning starts at exactly 512 entries; entries older than
     * KEEP_TICKS are removed and newer ones stay.
     */
    private static void cleanUp(long now) {
        if (GRANTED.size() < 512) {
            return;
        }
        GRANTED.entrySet().removeIf(e -> now - e.getValue() > KEEP_TICKS);
    }

    /** 在实体包围盒向外扩大 radius 的范围内找到距离实体最近的玩家；无则返回 null。 */
    private static Player nearestPlayer(ServerLevel level, Entity entity, double radius) {
        // The search region is a cube around the box, not a sphere, so a player at a corner can be
        // farther than radius away. Players are ranked by squared distance to the box's position,
        // and on a tie the first one found is kept. An exception yields null, so nobody is
        // rewarded.
        try {
            Vec3 pos = entity.position();
            AABB box = entity.getBoundingBox().inflate(radius);
            Player nearest = null;
            double bestD = Double.MAX_VALUE;
            for (Player p : level.getEntitiesOfClass(Player.class, box)) {
                double d = p.position().distanceToSqr(pos);
                if (d < bestD) {
                    bestD = d;
                    nearest = p;
                }
            }
            return nearest;
        } catch (Throwable t) {
            return null;
        }
    }
}
