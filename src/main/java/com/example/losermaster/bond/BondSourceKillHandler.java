/*
 * Awards maid bond points for kills of hostile creatures that maids or their owner took part in.
 * The damage hook adds each hit's final damage to a per-victim table, keyed by the UUID of the
 * responsible maid or player. The death hook takes that table out of VICTIMS and passes it to
 * settleKill, which classes the kill as large or ordinary and calls giveKillPoints for each maid
 * that earns points. The leave-level hook drops victim tables and daily counters for entities that
 * unload. VICTIMS and DAILY are shared static maps, so all three hooks work on one server-side
 * state.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.misc.DefaultMonsterType;
import com.github.tartaricacid.touhoulittlemaid.entity.misc.MonsterType;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 羁绊点数来源[并肩]：与女仆一起击杀怪物 → 女仆羁绊 +点数。
 * <p>
 * 挂载事件：
 * <ul>
 *   <li>{@link LivingDamageEvent.Pre}（最终伤害）→ 记录本次伤害的责任人
 *       （女仆 / 玩家 / 玩家或女仆的投射物），并把伤害累加进受害者的归因表；</li>
 *   <li>{@link LivingDeathEvent} → 按归因表结算点数。</li>
 * </ul>
 *
 * <h2>点算规则</h2>
 * <ul>
 *   <li>最大生命向上取整到十，≥ {@code bondBigEnemyHp} 即为<b>大型敌人</b>，否则为<b>普通怪</b>。</li>
 *   <li>有女仆出伤：大型敌人 → 每只出伤女仆 +取整十/10 点（至少 1），<b>不占每日上限</b>；
 *       普通怪 → 伤害最高（含并列）的出伤女仆 +1，受每只每天 {@code bondKillDailyCap} 上限约束。</li>
 *   <li>没有女仆出伤、但击杀的玩家出过伤 → 该玩家 {@code bondKillRadius} 范围内自己的女仆按同样点数加点。</li>
 * </ul>
 *
 * <h2>安全</h2>
 * 所有方法整体 try-catch；归因表带数量上限 + 死亡/离开世界清理，避免内存泄漏。
 */
public class BondSourceKillHandler {

    // ------------------------------------------------------------------ data

    /** 受害者身上的归因表：参与方 → 累计造成的伤害。 */
    private static final class DamageRecord {
        /**
         * Keys are maid or player UUIDs from attackerUuid, and values are summed final damage, so
         * settlement compares damage totals rather than hit counts.
         */
        final Map<UUID, Float> byAttacker = new HashMap<>();
        /** 最近一次伤害的游戏刻（用于清理过久的脏记录）。 */
        long lastTouch;
    }

    /** 受害者实体 id → 归因表。 */
    private static final Map<Integer, DamageRecord> VICTIMS = new HashMap<>();

    /**
     * 每只女仆的普通怪每日计数，按女仆 UUID 存放：[0]=记录的天数，[1]=当日已计次数。
     * 见 {@link #dailyState}；女仆离开世界时由 {@link #forget(UUID)} 清掉。
     */
    private static final Map<UUID, int[]> DAILY = new HashMap<>();

    /**
     * One game day; giveKillPoints divides the total game time by this, so a game time of 50000
     * falls on day 2.
     */
    private static final long TICKS_PER_DAY = 24000L;
    /**
     * Marks a daily entry that has never been stamped with a day; any real day differs from it, so
     * the first ordinary kill resets the counter.
     */
    private static final int NO_DAY = Integer.MIN_VALUE;
    /**
     * Once the victim table grows past this count, onLivingDamage runs evictStale.
     */
    private static final int VICTIM_TABLE_LIMIT = 512;
    /**
     * 6000 ticks, which is five minutes at 20 ticks per second; evictStale drops any record
     * untouched for longer.
     */
    private static final long STALE_TICKS = 20L * 60L * 5L;

    // ------------------------------------------------------------------ hooks

    /**
     * 记录"谁在出伤"。
     * <p>用最终伤害：被完全吃掉的伤害（最终为 0）不算出伤。同一责任人的多次伤害会累加。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDamage(LivingDamageEvent.Pre event) {
        try {
            if (event == null) return;
            LivingEntity victim = event.getEntity();
            if (victim == null || victim.level() == null || victim.level().isClientSide) return;
            // Filtering here keeps animals and friendly creatures out of the table entirely.
            if (!isBondTarget(victim)) return;

            DamageSource source = event.getSource();
            if (source == null) return;
            // Because this listener runs at the lowest priority, the damage it reads already
            // includes changes made by other listeners.
            float dmg = event.getNewDamage();
            if (dmg <= 0f) return; // 0 伤害 = 没真正出伤，不记

            UUID attacker = attackerUuid(source);
            if (attacker == null) return;

            int vid = victim.getId();
            DamageRecord rec = VICTIMS.get(vid);
            if (rec == null) {
                rec = new DamageRecord();
                VICTIMS.put(vid, rec);
            }
            // lastTouch is refreshed on every recorded hit, so a creature under steady attack is
            // never evicted as stale.
            rec.lastTouch = victim.level().getGameTime();
            Float cur = rec.byAttacker.get(attacker);
            rec.byAttacker.put(attacker, (cur == null ? 0f : cur) + dmg);

            // Eviction is measured from this hit's time, so the record just written has zero age
            // and survives; if nothing is stale, the table stays above the limit until a later
            // hit.
            if (VICTIMS.size() > VICTIM_TABLE_LIMIT) {
                evictStale(rec.lastTouch);
            }
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：记录伤害失败（已忽略）", t);
        }
    }

    /**
     * 怪死时结算：找出本次伤害的参与方（出伤的女仆 + 击杀的玩家），按规则挂点。
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Integer.MIN_VALUE means no victim id was read, which tells the finally block there is
        // nothing to remove.
        int vid = Integer.MIN_VALUE;
        try {
            if (event == null) return;
            LivingEntity victim = event.getEntity();
            if (victim == null || victim.level() == null || victim.level().isClientSide) return;
            vid = victim.getId();

            // The record is removed before the target check, so the record of a victim that fails
            // isBondTarget is still cleared.
            DamageRecord rec = VICTIMS.remove(vid);
            if (rec == null) return; // 没有女仆/玩家出过伤 → 不动

            if (!isBondTarget(victim)) return;
            settleKill(victim, rec, event.getSource());
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：结算击杀失败（已忽略）", t);
        } finally {
            // 不论结算成败都清掉归因表，防内存泄漏
            if (vid != Integer.MIN_VALUE) {
                // This second removal still runs when an exception was thrown after the id was
                // read.
                try {
                    VICTIMS.remove(vid);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** 实体离开世界时清掉对应的归因表项（防止泄漏）。 */
    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        try {
            // The tables are the server's: a client-side leave must not touch them.
            if (event == null || event.getEntity() == null || event.getLevel().isClientSide()) return;
            // The table is keyed by entity id, so a victim that unloads or is discarded without
            // dying still has its record removed here.
            VICTIMS.remove(event.getEntity().getId());
            // 女仆离开世界时同步也清掉其每日计数（避免泄漏；下次重新参与从0开始）
            if (event.getEntity() instanceof EntityMaid maid) {
                forget(maid.getUUID());
            }
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：清理归因表失败（已忽略）", t);
        }
    }

    // ------------------------------------------------------------------ 结算

    private static void settleKill(LivingEntity victim, DamageRecord rec, DamageSource deathSource) {
        // If level is null, no participant resolves and the kill falls through to the final "no
        // source" branch.
        ServerLevel level = (victim.level() instanceof ServerLevel sl) ? sl : null;

        // 1) 收集参与的女仆实体（出伤记录里的所有女仆）
        List<EntityMaid> participantMaids = new ArrayList<>();
        boolean killerDealtDamage = false;
        UUID playerKiller = playerKillerUuid(deathSource, victim);
        try {
            if (level != null) {
                // UUIDs are resolved against the victim's current level, so a maid or player not
                // found there is skipped. The killer counts as having dealt damage only if its
                // UUID is in the record and does not resolve to a maid.
                for (UUID u : new ArrayList<>(rec.byAttacker.keySet())) {
                    Entity e = level.getEntity(u);
                    if (e instanceof EntityMaid maid) {
                        participantMaids.add(maid);
                    } else if (playerKiller != null && playerKiller.equals(u)) {
                        killerDealtDamage = true;
                    }
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：解析参与者失败（已忽略）", t);
        }

        // 2) 算大小敌点数
        float maxHp = victim.getMaxHealth();
        // Example: max health 121 rounds to 130 and gives 13 big points, while max health 5 rounds
        // to 10 and gives 1. Zero or negative max health rounds to 0, and taking the max with 1
        // still yields 1.
        int roundedTen = roundUpToTen(maxHp);
        int bigPoints = Math.max(1, roundedTen / 10);
        int bigEnemyHp = LoserMasterConfig.bondBigEnemyHp;
        if (bigEnemyHp < 0) bigEnemyHp = 0;
        // With a threshold of 100, max health 121 (130) is large and max health 20 (20) is
        // ordinary; a threshold of 0 or below makes every kill large.
        boolean large = roundedTen >= bigEnemyHp;

        String victimName = nameOf(victim);
        LoserMaster.log("羁绊来源[并肩]：击杀 " + victimName + "（最大生命 " + maxHp + " → "
                + (large ? "大型敌人" : "普通怪") + "），参与女仆 " + participantMaids.size() + " 只。");

        // Once any maid has dealt damage, the player-killer branch is skipped even if the player
        // also dealt damage.
        if (!participantMaids.isEmpty()) {
            // 有女仆出伤：只按这几只女仆的规则结算，击杀的玩家不再额外给自己的女仆加点。
            if (large) {
                // 大型敌人：每只参与女仆 +大型点数；不占每日上限。
                for (EntityMaid m : participantMaids) {
                    giveKillPoints(m, bigPoints, false, "并肩·大型");
                }
            } else {
                // 普通怪：只有伤害最高（含并列）的参与女仆加分。
                float topDamage = 0f;
                // The top value is taken over the maids that hit, and equal totals all receive the
                // point.
                for (EntityMaid m : participantMaids) {
                    Float amount = rec.byAttacker.get(m.getUUID());
                    // Example: maids A 12.5, B 12.5 and C 4 give topDamage 12.5, so A and B each
                    // get one point and C gets none.
                    if (amount != null && amount > topDamage) topDamage = amount;
                }
                for (EntityMaid m : participantMaids) {
                    Float amount = rec.byAttacker.get(m.getUUID());
                    // Starting topDamage at 0 works because only positive damage is ever recorded.
                    if (amount == null || amount < topDamage) continue;
                    giveKillPoints(m, 1, true, "并肩·普通");
                }
            }
        } else if (killerDealtDamage) {
            // 没有女仆参与，但击杀的玩家亲自出过伤 → 给该玩家附近自己的女仆加点。
            List<EntityMaid> ownerMaids = ownerMaidsNear(victim, playerKiller);
            // Ordinary kills in this branch also count against each maid's daily cap.
            for (EntityMaid m : ownerMaids) {
                if (large) giveKillPoints(m, bigPoints, false, "并肩·大型(主人击杀)");
                else giveKillPoints(m, 1, true, "并肩·普通(主人击杀)");
            }
        } else {
            LoserMaster.log("羁绊来源[并肩]：" + victimName + " 由非玩家/非女仆的来源击杀，不计点数。");
        }
    }

    /**
     * 给单只女仆加点。普通怪计入"每只每天上限"；大型敌人不占上限（也无视上限）。
     *
     * @param addPoints   要加的点数
     * @param dailyCounts true = 普通怪，受 {@code bondKillDailyCap} 约束；false = 大型敌人，不计日限。
     * @param label       日志里的来源标签
     * @return true 表示已成功加点；false 表示因每日上限、参数非法或加点失败而跳过。
     */
    private static boolean giveKillPoints(EntityMaid maid, int addPoints, boolean dailyCounts, String label) {
        try {
            if (maid == null || addPoints <= 0) return false;
            // The value stays -1 when the time lookup throws, and the day-change check below then
            // leaves the stored day unchanged.
            long today = -1L;
            try {
                // 按世界总 game tick 计，24000t 为一天
                today = maid.level().getGameTime() / TICKS_PER_DAY;
            } catch (Throwable ignored) {}
            int[] ds = dailyState(maid.getUUID()); // [0]=上次记录的day(NO_DAY=未初始化), [1]=当日已得点

            int dailyCap = LoserMasterConfig.bondKillDailyCap;
            boolean counted = false; // 本次是否占用普通怪每日名额（用于后续写回 ds[1]++）
            if (dailyCounts) {
                // 换天则清零（today=-1 表示世界时间不可用，不换天）
                if (today >= 0L && ds[0] != (int) today) {
                    ds[0] = (int) today;
                    ds[1] = 0;
                }
                int dailyEarned = (ds[0] == NO_DAY) ? 0 : ds[1];
                // A cap of 0 or less disables the limit.
                if (dailyCap > 0 && dailyEarned >= dailyCap) {
                    LoserMaster.log("羁绊来源[并肩]：" + nameOf(maid)
                            + " 今日普通怪点数已达上限 " + dailyCap + "/" + dailyCap + "，本次不再计入。");
                    return false;
                }
                counted = true;
            }

            // 加点前记下好感度与羁绊值（用于日志区分点数计入了哪一边）
            int favorabilityBefore = -1;
            try { favorabilityBefore = maid.getFavorability(); } catch (Throwable ignored) {}
            // Bond is read before and after because addBondOrFavor can put the points into
            // favorability instead; only a rise in bond counts as pointsGained.
            int bondBefore = BondAttachment.getPointsSafe(maid);
            boolean result = BondAttachment.addBondOrFavor(maid, addPoints);
            int bondAfter = BondAttachment.getPointsSafe(maid);
            boolean pointsGained = bondAfter > bondBefore;
            // 普通怪占用了名额就写回 ds[1]++（大型敌人分支不写、不增）
            if (counted) {
                // The slot is written back before result is checked, so a false return from
                // addBondOrFavor still uses up one of the day's ordinary slots.
                ds[0] = (int) today;
                ds[1] = ds[1] + 1;
            }
            if (!result) return false;
            LoserMaster.log("羁绊来源[" + label + "]：" + nameOf(maid) + " +" + addPoints
                    + (pointsGained
                            ? "（计入羁绊值 " + bondBefore + " → " + bondAfter + "）"
                            : "（好感度未满，计入好感度，原 " + favorabilityBefore + "）")
                    + (dailyCounts ? "，今日普通怪 " + ds[1] + "/" + dailyCap : "（大型敌人不占每日上限）"));
            // 羁绊值实际增加时才把点数/吸收同步给客户端。
            if (pointsGained) {
                BondAttachment.Bond b = BondAttachment.get(maid);
                if (b != null) {
                    // The sync sends the new bond value together with the absorb amount and absorb
                    // cooldown end read from the attachment.
                    BondNetwork.sync(maid, bondAfter, b.getAbsorb(), b.getAbsorbCooldownEnd());
                }
            }
            return true;
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：加点失败（已忽略）", t);
            return false;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** 只认 MonsterType 非 FRIENDLY 的生物，不认动物。 */
    private static boolean isBondTarget(LivingEntity entity) {
        try {
            if (entity == null) return false;
            // Animals are rejected before the monster-type lookup, whatever type that lookup would
            // report.
            if (entity instanceof Animal) return false; // 明确排除动物
            MonsterType type = DefaultMonsterType.getMonsterType(entity);
            return type != null && type != MonsterType.FRIENDLY;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 伤害责任人：归属实体是玩家/女仆 → 该实体；弹射物 → 发射者（仅当发射者是玩家/女仆）。
     * 其他来源 → null（不挂点）。
     */
    private static UUID attackerUuid(DamageSource source) {
        try {
            Entity causing = source.getEntity(); // 伤害归属实体（玩家/女仆/怪…）
            // A causing entity that is neither maid nor player does not end the search; the
            // projectile's owner is checked next.
            if (causing != null) {
                if (causing instanceof EntityMaid) return causing.getUUID();
                if (causing instanceof Player) return causing.getUUID();
            }
            Entity direct = source.getDirectEntity(); // 弹射物本体
            if (direct instanceof Projectile proj) {
                Entity owner = proj.getOwner();
                if (owner != null && (owner instanceof Player || owner instanceof EntityMaid)) {
                    return owner.getUUID();
                }
            }
            return null;
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：伤害归因失败（已忽略）", t);
            return null;
        }
    }

    /**
     * Returns the player to credit for the kill, trying in order the death source's causing
     * player, the owner of a player-fired projectile, and the victim's last attacker if that
     * attacker is an online player; otherwise null. A projectile fired by a maid gives no player
     * here.
     */
    private static UUID playerKillerUuid(DamageSource deathSource, LivingEntity victim) {
        try {
            if (deathSource != null) {
                Entity causing = deathSource.getEntity();
                if (causing instanceof Player) return causing.getUUID();
                Entity direct = deathSource.getDirectEntity();
                if (direct instanceof Projectile proj) {
                    Entity owner = proj.getOwner();
                    if (owner instanceof Player) return owner.getUUID();
                }
            }
            if (victim == null) return null;
            // Fallback when the death source names no player: the victim's last attacker is
            // credited only if it is a player currently on the server.
            Entity last = victim.getLastHurtByMob();
            return onlinePlayerUuid(last);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the entity's UUID only when the server's player list holds a player with that UUID,
     * so a non-player attacker gives null.
     */
    private static UUID onlinePlayerUuid(Entity entity) {
        try {
            if (entity == null) return null;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;
            UUID uuid = entity.getUUID();
            if (uuid == null) return null;
            return server.getPlayerList().getPlayer(uuid) != null ? uuid : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 找出该玩家 bondKillRadius 范围内、归其所有的女仆。 */
    private static List<EntityMaid> ownerMaidsNear(LivingEntity victim, UUID ownerUuid) {
        // An empty list comes back for a missing owner or any failure, so the caller then adds no
        // points.
        List<EntityMaid> out = new ArrayList<>();
        try {
            if (ownerUuid == null || !(victim.level() instanceof ServerLevel sl)) return out;
            Entity owner = sl.getEntity(ownerUuid);
            if (owner == null) return out;

            double radius = LoserMasterConfig.bondKillRadius;
            if (radius < 0) radius = 0;
            if (radius > 64) radius = 64;
            // The box query is a quick pre-filter, and the squared-distance test below trims it to
            // a sphere. Example: with radius 8, a maid 6 blocks east and 6 blocks south is inside
            // the box, but 72 > 64 excludes her.
            AABB box = new AABB(owner.getX() - radius, owner.getY() - radius, owner.getZ() - radius,
                    owner.getX() + radius, owner.getY() + radius, owner.getZ() + radius);
            for (EntityMaid maid : sl.getEntitiesOfClass(EntityMaid.class, box)) {
                // Only maids owned by this player are kept; unowned maids are skipped.
                if (maid == null || maid.getOwnerUUID() == null || !ownerUuid.equals(maid.getOwnerUUID())) continue;
                double dx = maid.getX() - owner.getX(), dy = maid.getY() - owner.getY(), dz = maid.getZ() - owner.getZ();
                if (dx * dx + dy * dy + dz * dz <= radius * radius) out.add(maid);
            }
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：查找主人附近的女仆失败（已忽略）", t);
        }
        return out;
    }

    /** 向上取整到十的倍数（120→120, 121→130, 130→130, 131→140）。 */
    private static int roundUpToTen(float hp) {
        if (hp <= 0f) return 0;
        // Example: 121 / 10 = 12.1, ceil gives 13, and times 10 gives 130.
        return (int) Math.ceil(hp / 10f) * 10;
    }

    /**
     * 取某只女仆的普通怪每日状态，没有则新建。
     * {@code [0]} = 上次记录的天数（NO_DAY = 未初始化），{@code [1]} = 当日已计次数。
     */
    private static int[] dailyState(UUID uuid) {
        int[] s = DAILY.get(uuid);
        // The array is stored in DAILY and returned by reference, so the writes giveKillPoints
        // makes to it persist.
        if (s == null) { s = new int[]{ NO_DAY, 0 }; DAILY.put(uuid, s); }
        return s;
    }

    private static String nameOf(Entity e) {
        try {
            if (e == null) return "?";
            return e.getName().getString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 女仆专用 nameOf：取不到名字时回退为"女仆"。 */
    private static String nameOf(EntityMaid maid) {
        if (maid == null) return "女仆";
        String s = nameOf((Entity) maid);
        // "?" is the generic fallback, so here it is replaced with the maid label.
        if ("?".equals(s)) return "女仆";
        return s;
    }

    private static void evictStale(long now) {
        try {
            List<Integer> drop = new ArrayList<>();
            for (Integer id : new ArrayList<>(VICTIMS.keySet())) {
                DamageRecord r = VICTIMS.get(id);
                // An entry that is null, or older than STALE_TICKS relative to now, is marked for
                // removal. Ids are collected first and removed afterwards, so the map is not
                // changed while it is being scanned.
                if (r == null || now - r.lastTouch > STALE_TICKS) drop.add(id);
            }
            for (Integer id : drop) VICTIMS.remove(id);
            if (!drop.isEmpty()) LoserMaster.log("羁绊来源[并肩]：清理了 " + drop.size() + " 条陈旧伤害记录。");
        } catch (Throwable t) {
            LoserMaster.logError("羁绊来源[并肩]：清理陈旧记录失败（已忽略）", t);
        }
    }

    /** 清掉某只女仆的每日计数（防内存泄漏）。 */
    public static void forget(UUID uuid) {
        try {
            if (uuid == null) return;
            // Without its entry, the maid's next ordinary kill starts a fresh daily count through
            // dailyState.
            DAILY.remove(uuid);
        } catch (Throwable ignored) {}
    }

    // ------------------------------------------------------------------ visibility

    /** 当前追踪中的"在受伤害"怪数量。 */
    public static int trackedVictims() { return VICTIMS.size(); }
    /**
     * Number of maids that hold a daily counter entry; each entry lasts until forget removes it.
     */
    public static int trackedMaids() { return DAILY.size(); }
}
