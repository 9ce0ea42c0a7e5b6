/*
 * Grants the two bond advancements by awarding their criterion directly through the player's
 * advancement tracker instead of through custom triggers. grantCoSleep checks that the player owns
 * the maid; onBondLevelChanged filters by level and hands off to grantBondMax, which finds the
 * maid's online owner. Both then funnel into grant, which looks up the advancement, returns early
 * if it is already done, and awards the named criterion. Each public method catches Throwable,
 * logs it and returns false or nothing, so callers never see an exception.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 「哪儿也不去」/「同床共枕」成就授予助手。
 *
 * <p>不注册自定义 Trigger，而是用 PlayerAdvancements.award() 在
 * 合适的时机直接把成就授给玩家。
 */
public final class BondAdvancements {

    /**
     * Looked up by id in the server's advancement list inside grant; if no loaded advancement has
     * this id, grant logs it and returns false.
     */
    public static final ResourceLocation CO_SLEEP =
            ResourceLocation.fromNamespaceAndPath("loser_master", "co_sleep");
    public static final ResourceLocation BOND_MAX =
            ResourceLocation.fromNamespaceAndPath("loser_master", "bond_max");

    /** 与 advancement JSON 中 criteria 的名字一致。 */
    private static final String CRITERION_CO_SLEEP = "co_sleep";
    /**
     * Passed to award as the criterion name; if it is not a criterion of the advancement, award
     * returns false and the mismatch is logged.
     */
    private static final String CRITERION_BOND_MAX = "bond_max";

    private BondAdvancements() {}

    /**
     * 给指定主人授予「同床共枕」。
     *
     * @param player 接收成就的玩家；传 null 时返回 false。
     * @param maid   该玩家的女仆；null 或主人不是该玩家时跳过。
     * @return true 表示本次授予成功；已经授予过了或出错时返回 false。
     */
    public static boolean grantCoSleep(ServerPlayer player, EntityMaid maid) {
        try {
            if (player == null) return false;
            if (maid == null) {
                LoserMaster.log("成就：共枕授予被跳过 —— 没有女仆对象（取不到主人，保守跳过）。");
                return false;
            }
            UUID owner = maid.getOwnerUUID();
            // A maid with no owner UUID is treated the same as one owned by someone else, so only
            // the owning player can receive the advancement.
            if (owner == null || !owner.equals(player.getUUID())) {
                LoserMaster.log("成就：共枕授予被跳过 —— 该玩家不是这只女仆的主人。");
                return false;
            }
            return grant(player, CO_SLEEP, CRITERION_CO_SLEEP, "同床共枕");
        } catch (Throwable t) {
            LoserMaster.logError("成就：授予「同床共枕」失败（已忽略）", t);
            return false;
        }
    }

    /**
     * 羁绊等级变化时调用。等级达到 4 时给主人授予「哪儿也不去」。
     */
    public static void onBondLevelChanged(EntityMaid maid, int newLevel) {
        try {
            if (maid == null) return;
            // Every change to level 4 or above calls grantBondMax again; repeats are harmless
            // because grant returns false once the advancement is done.
            if (newLevel < 4) return;
            grantBondMax(maid);
        } catch (Throwable t) {
            LoserMaster.logError("成就：处理羁绊等级变化失败（已忽略）", t);
        }
    }

    /**
     * 给指定女仆的主人授予「哪儿也不去」。
     *
     * <p>幂等：成就已完成时不会再次授予。</p>
     */
    public static boolean grantBondMax(EntityMaid maid) {
        try {
            if (maid == null) return false;
            // 仅在服务端授予
            if (maid.level().isClientSide()) return false;
            UUID ownerUUID = maid.getOwnerUUID();
            if (ownerUUID == null) {
                LoserMaster.log("成就：羁绊满级授予被跳过 —— 这只女仆没有主人 UUID。");
                return false;
            }
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return false;
            // Only online players are found here; an offline owner gets nothing and nothing is
            // queued, so a later level change has to trigger the grant again.
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerUUID);
            if (owner == null) {
                // 主人不在线：不保存待授予记录，直接跳过。
                LoserMaster.log("成就：羁绊满级授予被跳过 —— 主人不在线。");
                return false;
            }
            return grant(owner, BOND_MAX, CRITERION_BOND_MAX, "哪儿也不去");
        } catch (Throwable t) {
            LoserMaster.logError("成就：授予「哪儿也不去」失败（已忽略）", t);
            return false;
        }
    }

    /**
     * 通用授予方法。成就已完成时静默返回 false。
     *
     * @param p           服务端玩家
     * @param id          advancement id
     * @param criterionKey JSON 里 "criteria" 的那个键；不匹配时授予不生效，打 log 并返回 false。
     * @param displayName 仅用于 log。
     */
    private static boolean grant(ServerPlayer p, ResourceLocation id,
                                 String criterionKey, String displayName) {
        try {
            if (p == null || id == null || criterionKey == null) return false;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return false;

            AdvancementHolder holder = server.getAdvancements().get(id);
            if (holder == null) {
                // 数据包没加载或 ID 不对时找不到，不抛异常。
                LoserMaster.log("成就：找不到 " + id + " —— 数据包没加载？（跳过）");
                return false;
            }

            PlayerAdvancements tracker = p.getAdvancements();
            if (tracker == null) return false;
            // The isDone check below needs progress for this advancement, and getOrStartProgress
            // creates a progress entry if the player has none yet.
            AdvancementProgress progress = tracker.getOrStartProgress(holder);
            // 已授完就什么都不做 —— 避免 log 刷屏
            if (progress != null && progress.isDone()) return false;

            boolean awarded = tracker.award(holder, criterionKey);
            if (awarded) {
                LoserMaster.log("成就：已授予「" + displayName + "」（" + id + "）");
            } else {
                // criterion key 对不上就进到这里（不抛）
                LoserMaster.log("成就：「" + displayName + "」授予未生效（criterion 名对不上 JSON 里的键？）");
            }
            return awarded;
        } catch (Throwable t) {
            LoserMaster.logError("成就：授予失败（已忽略）", t);
            return false;
        }
    }
}
