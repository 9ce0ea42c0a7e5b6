/*
 * Turns each maid's bond level, read from her bond points, into server-side bonuses: luck,
 * knockback resistance, attack speed, out-of-combat healing, a damage-absorb pool, owner luck at
 * level 0, and shared Resistance with a nearby owner from level 1. Maids entering a level are
 * registered with FavorabilityTracker, and maids leaving are forgotten. Every 20 game ticks a maid
 * tick starts sweep, which runs once per level per game time. Sweep rebuilds or keeps each maid's
 * bonuses using the cached MaidState, syncs points and absorb data through BondNetwork, and then
 * refreshes owner luck and shared Resistance. The damage hook drains the absorb pool and starts
 * its cooldown.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Event methods are instance members, but all state is static, so every handler instance shares
 * one set of maid states, owner sets and sweep stamps.
 */
public class LevelBonusHandler {

    /**
     * Fixed modifier ids let the code find and remove exactly the modifiers it added to maids and
     * owners.
     */
    private static final ResourceLocation ID_LUCK_MAID = ResourceLocation.fromNamespaceAndPath("loser_master", "bond_luck_maid");
    private static final ResourceLocation ID_LUCK_OWNER = ResourceLocation.fromNamespaceAndPath("loser_master", "bond_luck_owner");
    private static final ResourceLocation ID_KNOCKBACK = ResourceLocation.fromNamespaceAndPath("loser_master", "bond_knockback");
    private static final ResourceLocation ID_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("loser_master", "bond_attack_speed");

    /**
     * Holds only the maid-side ids; the owner luck id is left out, so isBondModifier returns false
     * for it.
     */
    private static final List<ResourceLocation> BOND_MAID_IDS = List.of(ID_LUCK_MAID, ID_KNOCKBACK, ID_ATTACK_SPEED);

    /**
     * A null id gives false instead of throwing.
     */
    public static boolean isBondModifier(ResourceLocation id) {
        return id != null && BOND_MAID_IDS.contains(id);
    }

    /**
     * Added as a flat value, both to a maid's luck and to an eligible owner's luck.
     */
    private static final double LUCK_BONUS = 2.0;

    /**
     * Shared by owner luck and shared Resistance, and compared squared: a squared distance of at
     * most 100 counts as in range.
     */
    private static final double OWNER_LUCK_RADIUS = 10.0;

    /**
     * Resistance lasts 600 ticks and is re-added once 100 or fewer remain. For example, an effect
     * added at 600 reaches 100 about 500 ticks later, and the next sweep renews it.
     */
    private static final int SHARED_RESISTANCE_TICKS = 600;
    private static final int SHARED_RESISTANCE_REFRESH_BELOW = 100;
    private static final int RESISTANCE_AMPLIFIER = 0;

    /**
     * Each out-of-combat sweep adds 20 to the timer, so 100 means one 2-point heal every five such
     * sweeps.
     */
    private static final int REGEN_INTERVAL_TICKS = 100;
    private static final float REGEN_AMOUNT = 2.0F;

    private static final double KNOCKBACK_RESISTANCE_FULL = 1.0;

    /**
     * Applied as ADD_MULTIPLIED_TOTAL, so the final attack speed is multiplied by 1.2. For
     * example, 4.0 becomes 4.8.
     */
    private static final double ATTACK_SPEED_BONUS = 0.20;

    /**
     * Per-maid cache between sweeps. A level of -1 means not yet seen, so the first sweep always
     * counts as a level change. The two flags stop the attack speed modifier and the absorb fill
     * from being redone every sweep.
     */
    private static final class MaidState {
        int level = -1;
        int regenTimer;
        boolean absorbReady;
        boolean attackSpeedApplied;
    }

    /**
     * Kept only in memory and keyed by maid UUID; entries are created by stateOf and dropped by
     * forget.
     */
    private static final Map<UUID, MaidState> STATES = new HashMap<>();

    /**
     * Owner UUIDs that currently hold the owner luck modifier, so it can be taken off once they
     * stop qualifying.
     */
    private static final Set<UUID> OWNER_LUCK_ACTIVE = new HashSet<>();

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        try {
            // Only the server side tracks maids; client copies are ignored.
            if (event.getLevel() == null || event.getLevel().isClientSide()) {
                return;
            }
            if (!(event.getEntity() instanceof EntityMaid maid)) {
                return;
            }
            // Registering the maid makes her UUID available to later sweeps through trackedIds.
            FavorabilityTracker.track(maid);
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：处理女仆进场失败（已忽略）", e);
        }
    }

    @SubscribeEvent
    public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Dropping the cached state means a returning maid starts again from level -1. Her bonuses
        // are rebuilt, and no level-up message is sent.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof EntityMaid maid) forget(maid.getUUID());
    }

    @SubscribeEvent
    public void onMaidTick(MaidTickEvent event) {
        try {
            if (event.getMaid() == null || event.getMaid().level().isClientSide()) {
                return;
            }
            ServerLevel level = (ServerLevel) event.getMaid().level();
            long now = level.getGameTime();
            // Limits work to game ticks divisible by 20. A level with no ticking maid is not swept
            // at all.
            if (now % 20L != 0L) {
                return;
            }
            sweep(level, now);
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：等级效果刷新出错（已忽略）", e);
        }
    }

    /**
     * Public, so other code can start a sweep. The per-level stamp below still limits it to one
     * run per game time.
     */
    public static void sweep(ServerLevel level, long gameTime) {
        try {
            if (level == null) {
                return;
            }
            // Every loaded maid fires its own tick event. This guard runs the sweep body once per
            // level for each distinct game time value, however many maids ticked.
            if (Long.valueOf(gameTime).equals(LAST_SWEEP_TICK.get(level))) {
                return;
            }
            // The stamp is stored before any work, so an exception later in the sweep does not
            // cause a second run at the same game time.
            LAST_SWEEP_TICK.put(level, gameTime);
            FavorabilityTracker.tick(level, gameTime);

            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            List<EntityMaid> maids = new ArrayList<>();
            Set<UUID> seenMaid = new HashSet<>();
            // Tracked maids loaded in this level come first, and seenMaid records their UUIDs so
            // the player scan below does not add them twice.
            for (UUID id : FavorabilityTracker.trackedIds()) {
                var e = level.getEntity(id);
                if (e instanceof EntityMaid m) {
                    maids.add(m);
                    seenMaid.add(id);
                }
            }
            // The player scan has its own catch, so a failure there still lets the maids already
            // gathered get their bonuses.
            try {
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                for (ServerPlayer p : players) {
                    if (p == null) {
                        continue;
                    }
                    // Box reaching 64 blocks horizontally and 32 vertically around each online
                    // player, which finds maids that were never tracked.
                    AABB box = new AABB(p.getX() - 64, p.getY() - 32, p.getZ() - 64,
                            p.getX() + 64, p.getY() + 32, p.getZ() + 64);
                    for (EntityMaid found : level.getEntitiesOfClass(EntityMaid.class, box)) {
                        // Set.add returns false for a UUID already seen, which dedupes maids that
                        // are both tracked and inside a player box.
                        if (found != null && seenMaid.add(found.getUUID())) {
                            maids.add(found);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // Absorb values stay 0 and 0 for a maid without bond data, so the sync still sends her
            // points.
            for (EntityMaid maid : maids) {
                int total = BondAttachment.getPointsSafe(maid);
                int bondLevel = BondLevels.levelOf(total);
                int absorbCurrent = 0;
                long absorbCd = 0L;
                // Maids found only by the box scan become tracked here, so the owner-luck and
                // resistance passes, which iterate trackedIds, see them in this same sweep.
                FavorabilityTracker.track(maid);
                applyLevelBonuses(maid, bondLevel, gameTime);
                BondAttachment.Bond bond = BondAttachment.get(maid);
                if (bond != null) {
                    absorbCurrent = bond.getAbsorb();
                    absorbCd = bond.getAbsorbCooldownEnd();
                }
                BondNetwork.sync(maid, total, absorbCurrent, absorbCd);
            }
            // These run after every maid's own bonuses are settled, and each one reads the tracker
            // again.
            refreshOwnerLuck(level, server);
            BondSourceCompany.tick(level, server, gameTime);
            refreshSharedResistance(level, server, gameTime);
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：等级效果 sweep 出错（已忽略）", e);
        }
    }

    /**
     * Weak keys let an unloaded level drop its stamp without explicit cleanup.
     */
    private static final Map<ServerLevel, Long> LAST_SWEEP_TICK = new WeakHashMap<>();

    /**
     * Run once per sweep per maid. A level change first rebuilds from a clean slate, and then
     * every bonus for the current level is re-checked.
     */
    private static void applyLevelBonuses(EntityMaid maid, int level, long gameTime) {
        try {
            MaidState state = stateOf(maid);
            boolean levelChanged = state.level != level;
            if (levelChanged) {
                int previous = state.level;
                LoserMaster.log("羁绊：女仆 " + maid.getUUID() + " 等级 "
                        + (previous < 0 ? "?" : BondLevels.displayName(previous)) + " → "
                        + BondLevels.displayName(level) + "，重建效果。");
                BondAdvancements.onBondLevelChanged(maid, level);
                // previous >= 0 suppresses the message on a maid's first sighting after loading or
                // re-entry, so only a real rise is announced.
                if (level > previous && previous >= 0) {
                    sendLevelUpMessage(maid, level);
                }
                // Removes all maid modifiers and her Resistance before the new level's bonuses are
                // re-added below.
                clearAllBonuses(maid);
                state.level = level;
                state.regenTimer = 0;
                // Below level 4 the absorb pool and its cooldown are emptied, and both flags are
                // cleared so reaching level 4 again refills the pool.
                if (level < 4) {
                    resetAbsorb(maid, gameTime, true);
                    state.absorbReady = false;
                    state.attackSpeedApplied = false;
                }
            }

            // Re-applied every sweep with the same id, at every level of 0 or more.
            if (level >= 0) {
                BonusHelper.applyModifier(maid, Attributes.LUCK, ID_LUCK_MAID, LUCK_BONUS, AttributeModifier.Operation.ADD_VALUE);
            }

            if (level >= 2) {
                // The later of "last hurt by a mob" and "last hurt a mob" counts as the last
                // fight.
                long lastCombat = Math.max(maid.getLastHurtByMobTimestamp(), maid.getLastHurtMobTimestamp());
                // The threshold is config seconds times 20. Example: 10 seconds require a gap of
                // 200 ticks since the later of the two hurt timestamps, which count the maid's own ticks.
                boolean outOfCombat = maid.tickCount - lastCombat >= LoserMasterConfig.bondRegenOutOfCombatSeconds * 20L;
                if (outOfCombat) {
                    // Adds 20 because a sweep happens every 20 ticks. Subtracting keeps any
                    // remainder: five quiet sweeps reach 100, heal 2 points and return the timer
                    // to 0.
                    state.regenTimer += 20;
                    if (state.regenTimer >= REGEN_INTERVAL_TICKS) {
                        state.regenTimer -= REGEN_INTERVAL_TICKS;
                        float max = maid.getMaxHealth();
                        if (maid.getHealth() < max) {
                            maid.heal(REGEN_AMOUNT);
                        }
                    }
                } else {
                    // Any fight restarts the 100-tick count, so healing needs five uninterrupted
                    // quiet sweeps.
                    state.regenTimer = 0;
                }
            }

            if (level >= 3) {
                BonusHelper.applyModifier(maid, Attributes.KNOCKBACK_RESISTANCE, ID_KNOCKBACK, KNOCKBACK_RESISTANCE_FULL, AttributeModifier.Operation.ADD_VALUE);
            }

            if (level >= 4) {
                if (!state.attackSpeedApplied) {
                    BonusHelper.applyModifier(maid, Attributes.ATTACK_SPEED, ID_ATTACK_SPEED, ATTACK_SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                    state.attackSpeedApplied = true;
                }
                // Fills the pool to the configured maximum once per MaidState, so a maid who
                // leaves and re-enters at level 4 or above gets a full pool again. The extra sync
                // makes the new pool visible at once.
                if (!state.absorbReady) {
                    int max = LoserMasterConfig.bondAbsorbMax;
                    BondAttachment.Bond bond = BondAttachment.get(maid);
                    if (bond != null) {
                        bond.setAbsorb(max);
                        bond.setAbsorbCooldownEnd(0L);
                        state.absorbReady = true;
                        LoserMaster.log("羁绊：四级伤害吸收层初始化为 " + max + " 点。");
                        BondNetwork.sync(maid, BondAttachment.getPointsSafe(maid), bond.getAbsorb(), bond.getAbsorbCooldownEnd());
                    }
                }
                // Runs every sweep at level 4 or above to end a finished cooldown or cap the pool.
                refreshAbsorb(maid, gameTime, levelChanged);
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：应用等级效果失败（已忽略）", e);
        }
    }

    /**
     * A null template yields an empty string, and a null name leaves the template unchanged. Every
     * "%s" is replaced.
     */
    private static String fillName(String template, String name) {
        try {
            if (template == null) {
                return "";
            }
            return name == null ? template : template.replace("%s", name);
        } catch (Throwable e) {
            return template;
        }
    }

    /**
     * Sends two chat lines, a flavour line and a grey italic detail line. They go only to the
     * owner, and only if the owner is online anywhere on the server. Any level above 3 gets the
     * level 4 text.
     */
    private static void sendLevelUpMessage(EntityMaid maid, int newLevel) {
        try {
            // 找出该女仆当前在线的主人玩家
            List<Player> recipients = new ArrayList<>();
            try {
                UUID ownerUUID = maid.getOwnerUUID();
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (ownerUUID != null && server != null) {
                    ServerPlayer owner = server.getPlayerList().getPlayer(ownerUUID);
                    if (owner != null) {
                        recipients.add(owner);
                    }
                }
            } catch (Throwable ignored) {
            }
            if (recipients.isEmpty()) {
                return;
            }
            String maidName = MaidNameHelper.displayName(maid);
            // Level 0 and below get no message, even though the name was already looked up.
            if (newLevel <= 0) {
                return;
            }

            String title, detail;
            if (newLevel == 1) {
                title = fillName("得益于你的长久呵护与陪伴，%s 变得更坚强了——只要你还在她身边。", maidName);
                detail = fillName("%s 达到羁绊一级，当玩家处于女仆十格内时，双方持续获得 抗性提升 效果", maidName);
            } else if (newLevel == 2) {
                title = fillName("每一次并肩之后，%s 的伤都愈合得更快了。", maidName);
                detail = fillName("%s 达到羁绊二级，获得 生命恢复 效果", maidName);
            } else if (newLevel == 3) {
                title = fillName("%s 站得比从前更稳了，风也推不动她。", maidName);
                detail = fillName("%s 达到羁绊三级，获得 完全免疫击退 效果", maidName);
            } else {
                title = fillName("你们之间已经不需要多说什么了。%s 会替你挡下更多。", maidName);
                detail = fillName("%s 达到羁绊四级，获得 伤害吸收 10 点 与 攻击速度 +20% 效果", maidName);
            }

            for (Player recipient : recipients) {
                recipient.sendSystemMessage(Component.literal(title));
                // The § codes make the detail grey and italic, wrapped in full-width parentheses.
                recipient.sendSystemMessage(Component.literal("§7§o（" + detail + "）"));
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：发送升级文案失败（已忽略）", e);
        }
    }

    /**
     * Removes all three maid modifiers and any Resistance on the maid, whatever its source. The
     * owner luck modifier is left alone.
     */
    private static void clearAllBonuses(EntityMaid maid) {
        try {
            BonusHelper.removeModifier(maid, Attributes.LUCK, ID_LUCK_MAID);
            BonusHelper.removeModifier(maid, Attributes.KNOCKBACK_RESISTANCE, ID_KNOCKBACK);
            BonusHelper.removeModifier(maid, Attributes.ATTACK_SPEED, ID_ATTACK_SPEED);
            maid.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：清理等级效果失败（已忽略）", e);
        }
    }

    /**
     * Creates the state lazily on first use, so any maid seen by a sweep gets one.
     */
    private static MaidState stateOf(EntityMaid maid) {
        UUID id = maid.getUUID();
        MaidState state = STATES.get(id);
        if (state == null) {
            state = new MaidState();
            STATES.put(id, state);
        }
        return state;
    }

    /** 维护伤害吸收层：冷却结束后回满，未冷却时把超出上限的值截回上限。 */
    private static void refreshAbsorb(EntityMaid maid, long gameTime, boolean levelChanged) {
        // Example: with a cooldown end of 24000, a sweep at game time 24000 refills the pool to
        // the maximum and clears the end. While gameTime is still below the end, the pool keeps
        // whatever was left.
        try {
            BondAttachment.Bond bond = BondAttachment.get(maid);
            if (bond == null) {
                return;
            }
            int max = LoserMasterConfig.bondAbsorbMax;
            long cdEnd = bond.getAbsorbCooldownEnd();
            if (cdEnd > 0L && gameTime >= cdEnd) {
                bond.setAbsorbCooldownEnd(0L);
                bond.setAbsorb(max);
                LoserMaster.log("羁绊：伤害吸收冷却结束，已回满 " + max + " 点。");
                return;
            }
            if (cdEnd <= 0L) {
                int current = bond.getAbsorb();
                if (current > max) {
                    bond.setAbsorb(max);
                }
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：维护伤害吸收层失败（已忽略）", e);
        }
    }

    /**
     * Empties the pool, and clears the cooldown only when asked. Callers here always pass true.
     */
    private static void resetAbsorb(EntityMaid maid, long gameTime, boolean clearCooldown) {
        try {
            BondAttachment.Bond bond = BondAttachment.get(maid);
            if (bond == null) {
                return;
            }
            bond.setAbsorb(0);
            if (clearCooldown) {
                bond.setAbsorbCooldownEnd(0L);
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：重置伤害吸收层失败（已忽略）", e);
        }
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent.Pre event) {
        try {
            if (event.getEntity() == null || !(event.getEntity() instanceof EntityMaid maid)) {
                return;
            }
            if (maid.level() == null || maid.level().isClientSide()) {
                return;
            }
            int level = BondLevels.levelOf(BondAttachment.getPointsSafe(maid));
            if (level < 4) {
                return;
            }
            BondAttachment.Bond bond = BondAttachment.get(maid);
            if (bond == null) {
                return;
            }
            int pool = bond.getAbsorb();
            if (pool <= 0) {
                return;
            }
            float damage = event.getNewDamage();
            if (damage <= 0) {
                return;
            }
            // Damage is rounded up before it is taken from the pool. With a pool of 10, a 3.5 hit
            // uses 4 points, leaves 6 and is cut to 0. A 12 hit uses all 10 and leaves 2 damage.
            int absorb = Math.min(pool, (int) Math.ceil(damage));
            if (absorb <= 0) {
                return;
            }
            int newPool = pool - absorb;
            bond.setAbsorb(newPool);
            event.setNewDamage(Math.max(0f, damage - absorb));
            // 剩余吸收量降到阈值及以下时进入冷却
            int threshold = Math.max(1, LoserMasterConfig.bondAbsorbCooldownAt);
            if (newPool <= threshold && bond.getAbsorbCooldownEnd() <= 0L) {
                long now = maid.level().getGameTime();
                bond.setAbsorbCooldownEnd(now + LoserMasterConfig.bondAbsorbCooldownMinutes * 1200L);
                LoserMaster.log("羁绊：伤害吸收剩余 " + newPool + " ≤ " + threshold + "，进入 " + LoserMasterConfig.bondAbsorbCooldownMinutes + " 分钟冷却。");
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：伤害吸收结算失败（已忽略）", e);
        }
    }

    /**
     * A level 1+ maid and her owner both get Resistance while the owner is online in this level
     * within 10 blocks. Otherwise the maid's hidden Resistance is removed. Any player in this
     * level whose maid did not qualify loses his own hidden Resistance.
     */
    private static void refreshSharedResistance(ServerLevel level, MinecraftServer server, long gameTime) {
        try {
            if (level == null || server == null) {
                return;
            }
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            if (players == null || players.isEmpty()) {
                return;
            }
            Set<UUID> shielded = new HashSet<>();
            for (UUID id : FavorabilityTracker.trackedIds()) {
                try {
                    var e = level.getEntity(id);
                    if (!(e instanceof EntityMaid maid)) {
                        continue;
                    }
                    int total = BondAttachment.getPointsSafe(maid);
                    int bondLevel = BondLevels.levelOf(total);
                    if (bondLevel < 1) {
                        continue;
                    }
                    // Only online players are found, so an offline owner counts as absent.
                    LivingEntity owner = findOwner(maid, server);
                    if (owner == null || owner.level() != level) {
                        removeResistanceAura(maid, false);
                        continue;
                    }
                    double dx = maid.getX() - owner.getX();
                    double dy = maid.getY() - owner.getY();
                    double dz = maid.getZ() - owner.getZ();
                    // Compares squared distances, avoiding a square root; 10 blocks means a
                    // squared distance of at most 100.
                    boolean inRange = dx * dx + dy * dy + dz * dz <= OWNER_LUCK_RADIUS * OWNER_LUCK_RADIUS;
                    if (inRange) {
                        applySharedResistance(maid, bondLevel, gameTime);
                        applySharedResistance(owner, bondLevel, gameTime);
                        // Marks the owner so the cleanup loop below leaves his effect in place,
                        // even if another of his maids is out of range.
                        shielded.add(owner.getUUID());
                    } else {
                        removeResistanceAura(maid, false);
                    }
                } catch (Throwable ex) {
                    LoserMaster.logError("羁绊：刷新共享抗性（单只女仆）失败（已忽略）", ex);
                }
            }
            // Any player in this level not marked in the pass above loses a hidden amplifier-0
            // Resistance effect.
            for (ServerPlayer player : level.players()) {
                try {
                    if (player == null) {
                        continue;
                    }
                    if (!shielded.contains(player.getUUID())) {
                        removeResistanceAura(player, false);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：刷新共享抗性失败（已忽略）", e);
        }
    }

    /**
     * Returns null when the maid has no owner UUID, there is no server, or the owner is offline.
     */
    private static LivingEntity findOwner(EntityMaid maid, MinecraftServer server) {
        try {
            UUID ownerUUID = maid.getOwnerUUID();
            if (ownerUUID == null || server == null) {
                return null;
            }
            return server.getPlayerList().getPlayer(ownerUUID);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * With force false, only the hidden amplifier-0 resistance that this handler adds is removed.
     */
    private static void removeResistanceAura(LivingEntity entity, boolean force) {
        try {
            if (entity == null) {
                return;
            }
            MobEffectInstance existing = entity.getEffect(MobEffects.DAMAGE_RESISTANCE);
            if (existing == null) {
                return;
            }
            // 非强制时只摘除与共享抗性同等级、且不可见的效果（药水与信标的抗性可见）
            if (!force && (existing.getAmplifier() != RESISTANCE_AMPLIFIER || existing.isVisible())) {
                return;
            }
            // Removes the whole Resistance effect from the entity, not just a part of it.
            entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：摘除共享抗性失败（已忽略）", e);
        }
    }

    /**
     * Adds a hidden effect: not ambient, no particles and no icon. That hidden flag is what lets
     * removeResistanceAura tell it apart from potion or beacon Resistance.
     */
    private static void applySharedResistance(LivingEntity target, int level, long gameTime) {
        try {
            MobEffectInstance existing = target.getEffect(MobEffects.DAMAGE_RESISTANCE);
            // Every amplifier is at least 0, so any Resistance with more than 100 ticks left
            // blocks a refresh.
            if (existing != null && existing.getAmplifier() >= RESISTANCE_AMPLIFIER
                    && existing.getDuration() > SHARED_RESISTANCE_REFRESH_BELOW) {
                return;
            }
            target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, SHARED_RESISTANCE_TICKS, RESISTANCE_AMPLIFIER, false, false, false));
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：给主人挂共享抗性失败（已忽略）", e);
        }
    }

    /**
     * Only a maid at exactly level 0 boosts her owner's luck, and only when he is in this level
     * within 10 blocks. Owners who held the boost but no longer qualify lose it.
     */
    private static void refreshOwnerLuck(ServerLevel level, MinecraftServer server) {
        try {
            if (server == null) {
                return;
            }
            Set<UUID> shouldBoost = new HashSet<>();
            for (UUID id : FavorabilityTracker.trackedIds()) {
                if (!(level.getEntity(id) instanceof EntityMaid maid)) {
                    continue;
                }
                if (BondLevels.levelOf(BondAttachment.getPointsSafe(maid)) != 0) {
                    continue;
                }
                LivingEntity owner = maid.getOwner();
                if (owner == null || owner.level() == null || owner.level().isClientSide()) {
                    continue;
                }
                if (owner.level() != level) {
                    continue;
                }
                double dx = maid.getX() - owner.getX();
                double dy = maid.getY() - owner.getY();
                double dz = maid.getZ() - owner.getZ();
                if (dx * dx + dy * dy + dz * dz <= OWNER_LUCK_RADIUS * OWNER_LUCK_RADIUS) {
                    shouldBoost.add(owner.getUUID());
                }
            }
            // The owner must be a player entity in this level for the modifier to be applied.
            for (UUID ownerId : shouldBoost) {
                var e = level.getEntity(ownerId);
                if (!(e instanceof Player owner)) {
                    continue;
                }
                BonusHelper.applyModifier(owner, Attributes.LUCK, ID_LUCK_OWNER, LUCK_BONUS, AttributeModifier.Operation.ADD_VALUE);
                OWNER_LUCK_ACTIVE.add(ownerId);
            }

            // Stale owners are collected into a separate list first, so the set is not changed
            // while it is being iterated.
            if (!OWNER_LUCK_ACTIVE.isEmpty()) {
                List<UUID> toRemove = new ArrayList<>();
                for (UUID ownerId : OWNER_LUCK_ACTIVE) {
                    if (!shouldBoost.contains(ownerId)) {
                        toRemove.add(ownerId);
                    }
                }
                // An owner in another level that has swept at this game time is left to that
                // level. An owner who is offline has lost the transient modifier with his entity.
                for (UUID ownerId : toRemove) {
                    LivingEntity e = server.getPlayerList().getPlayer(ownerId);
                    // If the other level has not swept at this game time, the boost is removed
                    // here, and that level's own sweep re-adds it if the owner still qualifies
                    // there.
                    if (e != null && e.level() != level && LAST_SWEEP_TICK.get(level).equals(LAST_SWEEP_TICK.get(e.level()))) {
                        continue;
                    }
                    if (e instanceof Player owner) {
                        BonusHelper.removeModifier(owner, Attributes.LUCK, ID_LUCK_OWNER);
                    }
                    OWNER_LUCK_ACTIVE.remove(ownerId);
                }
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊：共享主人幸运失败（已忽略）", e);
        }
    }

    /**
     * Public entry used on level leave. It drops the maid's cache and her tracker entry so the
     * next sighting starts fresh, and any error is swallowed.
     */
    public static void forget(UUID maidUuid) {
        try {
            if (maidUuid == null) {
                return;
            }
            STATES.remove(maidUuid);
            OWNER_LUCK_ACTIVE.remove(maidUuid);
            FavorabilityTracker.forget(maidUuid);
        } catch (Throwable ignored) {
        }
    }
}
