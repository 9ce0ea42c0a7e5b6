/*
 * Grants bond points for time a maid spends near her owner. Each call handles one level: it walks
 * the maids tracked by FavorabilityTracker and, for each maid found in that level whose owner is
 * online in the same level within bondCompanyRadius, adds elapsed ticks to a per-maid State keyed
 * by UUID. When the accumulated progress crosses the threshold, BondAttachment.addBondOrFavor(+1)
 * is called. If bond points actually rose, the point counts toward the daily cap and is pushed to
 * clients through BondNetwork.sync. States persist in STATES until forget removes them.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * 羁绊来源「陪伴」：女仆陪在主人身边时定时加羁绊点。
 *
 * 规则：
 *   - 每只女仆每累计 bondCompanySeconds 秒 → +1（羁绊点，或由 addBondOrFavor 转为好感度）
 *   - 主人 ≤ bondCompanyRadius 格内才计时
 *   - 女仆所在世界已加载、主人在线
 *   - 同主人身边 ≥ 2 只女仆 → 进度按 1000/bondCompanyMultiMaidsPermille 减速（permille 至少按 1000 算）
 *   - 每日上限 bondCompanyDailyCap 点（≤ 0 为不限），跨天自动归零
 *
 * 进度用整数累积：每 tick 按 1000 × 1000/permille 累加，阈值为 seconds × 20 × 1000。
 */
public final class BondSourceCompany {

    /**
     * Only static members are used; the class has no instances.
     */
    private BondSourceCompany() {}

    /** 每只女仆的累加状态。 */
    private static final class State {
        /**
         * Long.MIN_VALUE in lastGameTime means there is no timestamp, and the next eligible tick
         * only sets one. day starts at Long.MIN_VALUE so the first visit always resets
         * todayPoints.
         */
        long progress;          // 累计进度
        long lastGameTime = Long.MIN_VALUE;
        int todayPoints;        // 今日已发
        long day = Long.MIN_VALUE;
    }

    /**
     * Per-maid state keyed by maid UUID. Entries are created on the first tick a maid is found and
     * removed only through forget.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** 一个游戏日的 tick 数。 */
    private static final long TICKS_PER_DAY = 24000L;

    /**
     * The time base for the daily cap and progress is the caller's currentGameTime.
     */
    public static void tick(ServerLevel level, MinecraftServer server, long currentGameTime) {
        try {
            if (level == null || server == null) return;

            // The day index is currentGameTime divided by 24000, so 50000 falls in day 2.
            long currentDay = currentGameTime / TICKS_PER_DAY;

            for (UUID maidId : FavorabilityTracker.trackedIds()) {
                try {
                    // getEntity gives null for a maid that is not in this level, so she is skipped
                    // here without any state being created.
                    if (!(level.getEntity(maidId) instanceof EntityMaid maid)) continue;

                    State s = stateOf(maidId);

                    // 跨天归零
                    if (s.day != currentDay) {
                        // Only the daily count resets; progress carries over into the new day.
                        s.day = currentDay;
                        s.todayPoints = 0;
                    }

                    // 今日已满：跳过
                    if (LoserMasterConfig.bondCompanyDailyCap > 0
                            && s.todayPoints >= LoserMasterConfig.bondCompanyDailyCap) continue;

                    // 主人在线且在同一世界；不在身边时计时从头开始
                    LivingEntity owner = findOwner(maid, server);
                    // The level is compared by reference, so an owner in another dimension counts
                    // as away and the timestamp is cleared.
                    if (owner == null || owner.level() != level) {
                        s.lastGameTime = Long.MIN_VALUE;
                        continue;
                    }

                    // 距离
                    double dx = maid.getX() - owner.getX();
                    double dy = maid.getY() - owner.getY();
                    double dz = maid.getZ() - owner.getZ();
                    double distSq = dx * dx + dy * dy + dz * dz;
                    int radius = LoserMasterConfig.bondCompanyRadius;
                    // Squared distances are compared, with the radius cast to double before
                    // squaring. A radius of 8 allows a squared distance of up to 64 inclusive.
                    if (distSq > (double) radius * radius) {
                        s.lastGameTime = Long.MIN_VALUE;
                        continue;
                    }

                    // 进度阈值 = seconds * 20 ticks * 1000（用整数放大精度）
                    long threshold = Math.max(1L, LoserMasterConfig.bondCompanySeconds) * 20L * 1000L;

                    // The first eligible tick only stamps the time. Time with the owner away clears
                    // the stamp above, so only time spent together is credited. A day at the cap
                    // keeps the stamp, and the gap is credited subject to the cap below.
                    if (s.lastGameTime == Long.MIN_VALUE) {
                        s.lastGameTime = currentGameTime;
                        continue;
                    }
                    // A threshold of max(1, bondCompanySeconds) × 20 × 1000 means 60 seconds gives
                    // 1,200,000. At the normal speed each tick adds 1000, so a point takes 1200
                    // ticks.
                    long elapsed = currentGameTime - s.lastGameTime;
                    // A non-positive gap, from the same tick or game time moving back, is skipped
                    // without restamping.
                    if (elapsed <= 0) continue;
                    // The timestamp is updated before the 1200-tick clamp, so any gap beyond 60
                    // seconds is dropped rather than carried forward.
                    s.lastGameTime = currentGameTime;
                    // 防止 server 卡顿时一次补太多
                    if (elapsed > 1200) elapsed = 1200;

                    // 多女仆减速
                    long maidCount = countMaidsNear(level, owner, radius);
                    // The count includes this maid. The permille is raised to at least 1000, so it
                    // can only slow progress. With two maids and 2000 permille, each tick adds
                    // 500, which doubles the time per point.
                    long speedPermille = (maidCount >= 2)
                            ? Math.max(1000, LoserMasterConfig.bondCompanyMultiMaidsPermille)
                            : 1000L;

                    // progress 以 elapsed * 1000 为单位累加，再除以速度系数
                    long add = elapsed * 1000L * 1000L / speedPermille;
                    s.progress += add;

                    // At most one point is granted per tick. Progress above two thresholds stays
                    // for later ticks, because only one threshold is subtracted.
                    if (s.progress >= threshold) {
                        s.progress -= threshold;  // 保留余数继续累计

                        // 走 BondAttachment.addBondOrFavor(+1)：可能加羁绊，也可能转为好感度
                        int favBefore = maid.getFavorability();
                        // Bond points are read before and after the call to tell which branch
                        // addBondOrFavor took. Only a real bond increase counts toward the daily
                        // cap.
                        int bondBefore = BondAttachment.getPointsSafe(maid);
                        boolean added = BondAttachment.addBondOrFavor(maid, +1);
                        int bondAfter = BondAttachment.getPointsSafe(maid);
                        if (added && bondAfter > bondBefore) {
                            // 走的是羁绊分支：做日上限 + 同步
                            s.todayPoints++;
                            LoserMaster.log("\u7f81\u7eca\u6765\u6e90[\u966a\u4f34]\uff1a" + maid.getName().getString()
                                    + " +1\uff08\u4eca\u65e5 " + s.todayPoints + "/" + LoserMasterConfig.bondCompanyDailyCap
                                    + "\uff0c\u7d2f\u8ba1\u7f81\u7eca " + bondAfter + "\uff09");
                            // The new values are synced only when the attachment exists. Values
                            // unchanged since the last send are skipped by the dedup in
                            // BondNetwork.
                            var b = BondAttachment.get(maid);
                            if (b != null) {
                                BondNetwork.sync(maid, bondAfter, b.getAbsorb(), b.getAbsorbCooldownEnd());
                            }
                        } else if (added) {
                            // 转成了好感度
                            LoserMaster.log("\u7f81\u7eca\u6765\u6e90[\u966a\u4f34]\uff1a" + maid.getName().getString()
                                    + " +1 \u8ba1\u5165\u597d\u611f\u5ea6\uff08\u539f " + favBefore + "\uff09");
                        }
                    }
                } catch (Throwable t) {
                    // The catch is per maid, so a failure for one maid does not stop the others in
                    // this tick.
                    LoserMaster.logError("\u7f81\u7eca\u6765\u6e90[\u966a\u4f34]\uff1a\u5355\u53ea\u5973\u4ec6\u7ed3\u7b97\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("\u7f81\u7eca\u6765\u6e90[\u966a\u4f34]\uff1atick \u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }

    /**
     * Only an online player is returned. An offline owner yields null, which clears the maid's
     * timestamp in tick.
     */
    private static LivingEntity findOwner(EntityMaid maid, MinecraftServer server) {
        try {
            UUID ownerUUID = maid.getOwnerUUID();
            if (ownerUUID == null) return null;
            return server.getPlayerList().getPlayer(ownerUUID);
        } catch (Throwable ignored) { return null; }
    }

    /** 同主人女仆中距离 ≤ radius 的数量（含自己） */
    private static int countMaidsNear(ServerLevel level, LivingEntity owner, int radius) {
        // Only maids in FavorabilityTracker's tracked set and in this level are counted. If an
        // exception occurs, the count gathered so far is returned.
        int count = 0;
        try {
            for (UUID id : FavorabilityTracker.trackedIds()) {
                if (!(level.getEntity(id) instanceof EntityMaid m)) continue;
                // A maid with a null owner UUID never matches, because equals is called on the
                // owner's UUID.
                if (!owner.getUUID().equals(m.getOwnerUUID())) continue;
                double dx = m.getX() - owner.getX();
                double dy = m.getY() - owner.getY();
                double dz = m.getZ() - owner.getZ();
                if (dx * dx + dy * dy + dz * dz <= (double) radius * radius) count++;
            }
        } catch (Throwable ignored) {}
        return count;
    }

    /**
     * Creates and stores a fresh State the first time a UUID is seen.
     */
    private static State stateOf(UUID id) {
        State s = STATES.get(id);
        if (s == null) {
            s = new State();
            STATES.put(id, s);
        }
        return s;
    }

    public static void forget(UUID maidId) {
        // Removing the entry discards any partial progress and the day's count for the maid.
        try { STATES.remove(maidId); } catch (Throwable ignored) {}
    }

    /**
     * Returns the number of maids that currently have a stored State.
     */
    public static int trackedCount() { return STATES.size(); }
}
