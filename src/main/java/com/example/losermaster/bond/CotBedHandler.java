/*
 * Pairs sleeping players with nearby maids each server tick. Once a player's sleep timer reaches
 * COME_TICKS, maids in their REST schedule are moved into free bed heads near the player's bed,
 * and two static maps record each maid's bed and owning player. When a player who slept long
 * enough wakes, each of their maids gets bond points, a wake line and an advancement, and is then
 * woken. The maids are otherwise released when their bed disappears or their schedule leaves REST.
 * After waking, STABILIZE holds a maid near her stand-up spot and TRACK logs her drift; all maps
 * are cleared when the server stops.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * All state lives in static maps that only the tick and stopping handlers change. COT_MAIDS and
 * COT_OWNER are edited together, so an entry in one always has a match in the other.
 */
public final class CotBedHandler {

    /**
     * Half-width of the bed search cube around the player's bed, so the cube spans 7 blocks per
     * axis, or 343 positions.
     */
    private static final int SEARCH_RADIUS = 3;
    /**
     * Half-side of the box used to find maids around the player, giving a cube 48 blocks across.
     */
    private static final int MAID_SEARCH_RADIUS = 24;
    /**
     * Points granted to each co-sleeping maid at settlement, passed to
     * BondAttachment.addBondOrFavor.
     */
    private static final int COT_POINTS = 10;
    /**
     * The player's sleep timer must reach this value before doCot runs, so a maid is never placed
     * on the first ticks in bed.
     */
    private static final int COME_TICKS = 6;
    /**
     * Game ticks a still-sleeping player must wait between doCot runs; the entry is dropped on
     * waking, so the next sleep starts without a cooldown.
     */
    private static final long RETRIGGER_COOLDOWN = 200L;

    /**
     * Countdown for a stabilize entry; tickStabilize decrements before acting, so the position is
     * enforced on 29 ticks and the entry is dropped on the 30th.
     */
    private static final int STABILIZE_TICKS = 30;
    /**
     * Countdown for a track entry; the displacement is logged and the entry dropped on the tick
     * where it reaches zero.
     */
    private static final int TRACK_TICKS = 40;
    /**
     * Allowed drift per axis, in blocks, before tickStabilize pulls a maid back to her anchor.
     */
    private static final double STABILIZE_TOLERANCE = 1.5D;

    /**
     * Maid UUID to the bed head she was put in; a key here means the maid is currently
     * co-sleeping.
     */
    private static final Map<UUID, BlockPos> COT_MAIDS = new HashMap<>();
    /**
     * Maid UUID to the UUID of the player she sleeps with; cotsOf and wakeCotsFor filter on it.
     */
    private static final Map<UUID, UUID> COT_OWNER = new HashMap<>();
    /**
     * Player UUID to the game time of their last automatic doCot, used for the retrigger cooldown.
     */
    private static final Map<UUID, Long> TRIGGERED = new HashMap<>();
    /**
     * Players seen sleeping long enough; membership makes the next waking tick run settlement
     * instead of the schedule check.
     */
    private static final Set<UUID> PENDING_SETTLE = new HashSet<>();
    /**
     * Last logged status string per player, so the log line is written only when that string
     * changes.
     */
    private static final Map<UUID, String> LAST_STATE = new HashMap<>();

    /**
     * Maid UUID to her post-wake anchor; put replaces any earlier anchor for the same maid.
     */
    private static final Map<UUID, Stabilize> STABILIZE = new HashMap<>();
    private static final Map<UUID, TrackInfo> TRACK = new HashMap<>();

    /**
     * Sent once per maid when she is placed in a bed; pick chooses one at random.
     */
    private static final String[] SLEEP_LINES = {
            "主人...要抱抱~",
            "主人的味道...喜欢......",
            "靠着主人一起睡，好安心呀……",
            "要主人抱着才能睡着哦~",
            "就这样靠着主人，暖暖的真好..."
    };
    /**
     * Sent at settlement; sendLine replaces each %s with the maid's display name.
     */
    private static final String[] WAKE_LINES = {
            "主人...起床了吗？再让 %s 睡一会嘛...就一会......好不好嘛~",
            "唔……天亮了？主人不要那么快起来嘛",
            "还没睡够呢，再陪 %s 躺一小会儿好不好？",
            "呀，主人醒啦？让 %s 再蹭蹭你",
            "唔，阳光好晃眼...主人先别动好不好"
    };

    // ==================== 防护：事件方法最外层 try-catch ====================

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Pre event) {
        // Catches every Throwable so a failure in the co-sleep logic is logged and never escapes
        // into the event bus.
        try {
            tickServer();
        } catch (Throwable t) {
            LoserMaster.logError("共枕：每 tick 处理出错（已忽略）", t);
        }
    }

    /**
     * Logs and swallows its own failures, so the try blocks callers wrap around it never see an
     * exception.
     */
    private static void setBrainActivity(EntityMaid maid, Activity activity) {
        if (maid == null || activity == null) {
            return;
        }
        try {
            Brain<?> brain = maid.getBrain();
            brain.setActiveActivityIfPossible(activity);
            // The reflective fallback runs only when the public call left the requested activity
            // inactive.
            if (!brain.isActive(activity)) {
                // 公开方法未能切换时，反射调用私有的 setActiveActivity 强制切换
                Method m = Brain.class.getDeclaredMethod("setActiveActivity", Activity.class);
                m.setAccessible(true);
                m.invoke(brain, activity);
                LoserMaster.log("共枕：public 的 setActiveActivityIfPossible 没切到 "
                        + activity + "，已用反射兜底。");
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：切换 Brain 活动失败（" + activity + "）", t);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Waking is attempted before the tables are cleared, so maids are not left posed asleep
        // after shutdown.
        try {
            resetAll();
        } catch (Throwable t) {
            LoserMaster.logError("共枕：清理状态出错（已忽略）", t);
        }
    }

    // ==================== 每 tick：破床实时检测 ====================

    private static void checkBedsDestroyed(ServerLevel level) {
        if (level == null || COT_MAIDS.isEmpty()) {
            return;
        }
        try {
            // An explicit iterator is used so it.remove can drop entries mid-loop; calling
            // COT_MAIDS.remove here would break the iteration.
            Iterator<Map.Entry<UUID, BlockPos>> it = COT_MAIDS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, BlockPos> e = it.next();
                UUID maidId = e.getKey();
                BlockPos bed = e.getValue();
                try {
                    Entity ent = level.getEntity(maidId);
                    // A maid not loaded in this level keeps her entry; tickServer runs this for
                    // every level, so she is checked in whichever level holds her.
                    if (!(ent instanceof EntityMaid maid)) {
                        continue;
                    }
                    if (!(level.getBlockState(bed).getBlock() instanceof BedBlock)) {
                        LoserMaster.log("共枕：" + nameOf(maid) + " 的床已被破坏（每 tick 检测到）→ 温和放人");
                        // Soft release frees the bed and clears sleep state without moving the
                        // maid to a stand spot and without stabilize or track entries.
                        clearSleepSoft(level, maid, bed);
                        COT_OWNER.remove(maidId);
                        it.remove();
                    }
                } catch (Throwable ignoredOne) {
                    LoserMaster.logError("共枕：床破坏检测（单只）出错（已忽略）", ignoredOne);
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：床破坏检测出错（已忽略）", t);
        }
    }

    // ==================== tick（真实触发入口） ====================

    public static void tickServer() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return;
            }
            // The server's levels are copied into a list before any per-level work starts.
            List<ServerLevel> levels = new ArrayList<>();
            for (ServerLevel level : server.getAllLevels()) {
                levels.add(level);
            }
            // Track and stabilize run once per server tick rather than once per level, because
            // their maps hold maids from every level.
            tickTrack();
            tickStabilize();
            for (ServerLevel level : levels) {
                // Broken beds are handled before players are processed, so a maid whose bed
                // vanished is already released before any settlement or wake in this tick.
                checkBedsDestroyed(level);
                tickLevel(level);
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：tick 处理出错（已忽略）", t);
        }
    }

    private static void tickLevel(ServerLevel level) {
        try {
            if (level == null) {
                return;
            }
            List<ServerPlayer> players = level.players();
            for (ServerPlayer player : players) {
                try {
                    tickPlayer(level, player);
                } catch (Throwable t) {
                    LoserMaster.logError("共枕：处理玩家状态出错（已忽略）", t);
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：遍历玩家出错（已忽略）", t);
        }
    }

    /**
     * Runs as a small state machine. A sleeping player whose timer reaches COME_TICKS triggers
     * doCot, limited by the cooldown. Sleeping long enough marks the player for settlement, and
     * the first awake tick either settles and wakes their maids or runs the schedule check.
     */
    private static void tickPlayer(ServerLevel level, ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();

        boolean sleepingNow = player.isSleeping();
        boolean enough = player.isSleepingLongEnough();
        int timer = player.getSleepTimer();
        // Combines the sleeping flag, the long-enough flag and the sleep timer; because the timer
        // changes every tick in bed, a sleeping player logs a new line each tick.
        String state = (sleepingNow ? "睡" : "醒")
                + "/" + (enough ? "够" : "不够")
                + "/timer=" + timer;
        String last = LAST_STATE.get(id);
        if (!state.equals(last)) {
            LAST_STATE.put(id, state);
            LoserMaster.log("共枕：玩家状态变化 " + player.getName().getString()
                    + " → " + state);
        }

        // Added on every qualifying tick; the set keeps one copy.
        if (sleepingNow && enough) {
            PENDING_SETTLE.add(id);
        }

        if (!sleepingNow) {
            if (PENDING_SETTLE.contains(id)) {
                try {
                    settleAndWake(level, player);
                } catch (Throwable t) {
                    LoserMaster.logError("共枕：结算失败（已忽略）", t);
                }
                // Removed even when settlement threw, so a failed settlement is not retried on
                // later ticks.
                PENDING_SETTLE.remove(id);
                LoserMaster.log("共枕：" + player.getName().getString()
                        + " 完整睡眠结束 → 共枕女仆起床");
            } else {
                // Without a full sleep there are no rewards. This check covers every co-sleeping
                // maid loaded in this level, not only this player's maids, and it runs for each
                // awake player on every tick.
                releaseIfScheduleChanged(level);
            }
            // Cleared on every awake tick, so going back to bed triggers again once the timer
            // reaches COME_TICKS.
            TRIGGERED.remove(id);
            return;
        }

        if (timer < COME_TICKS) {
            return;
        }
        long now = level.getGameTime();
        Long lastTrigger = TRIGGERED.get(id);
        // Example: a trigger at game time 1000 blocks further triggers for this player until time
        // 1200 while they stay asleep.
        if (lastTrigger != null && (now - lastTrigger) < RETRIGGER_COOLDOWN) {
            return;
        }
        TRIGGERED.put(id, now);
        // An empty sleeping position becomes null, and doCot then searches around the player's
        // block position.
        LoserMaster.log("共枕：自动触发 → " + doCot(level, player, player.getSleepingPos().orElse(null)));
    }

    private static void settleAndWake(ServerLevel level, ServerPlayer player) {
        // Rewards run first because cotsOf reads COT_MAIDS and COT_OWNER, which wakeCotsFor
        // empties for this player.
        for (EntityMaid maid : cotsOf(player.getUUID())) {
            try {
                onCotCompleted(level, player, maid);
            } catch (Throwable t) {
                LoserMaster.logError("共枕：结算单只女仆失败（已忽略）", t);
            }
        }
        wakeCotsFor(level, player.getUUID());
    }

    /**
     * Returns an empty list when the id is null, nothing is co-sleeping or no server is running.
     * Otherwise it looks up each owned maid in every level; the contains check keeps a maid found
     * more than once from being added twice.
     */
    private static List<EntityMaid> cotsOf(UUID playerId) {
        List<EntityMaid> out = new ArrayList<>();
        try {
            if (playerId == null || COT_MAIDS.isEmpty()) {
                return out;
            }
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return out;
            }
            for (ServerLevel level : server.getAllLevels()) {
                // Iterates a copy of the keys, so a change to the map during the lookups does not
                // break the loop.
                for (UUID maidId : new ArrayList<>(COT_MAIDS.keySet())) {
                    UUID owner = COT_OWNER.get(maidId);
                    if (owner == null || !owner.equals(playerId)) {
                        continue;
                    }
                    Entity ent = level.getEntity(maidId);
                    if (ent instanceof EntityMaid maid && !out.contains(maid)) {
                        out.add(maid);
                    }
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：查询共枕女仆失败（已忽略）", t);
        }
        return out;
    }

    // ==================== 触发（绝不碰背包，仅上床 + 记档） ====================

    public static String doCot(ServerLevel level, ServerPlayer player, BlockPos playerBedPos) {
        try {
            if (level == null || player == null) {
                return "参数为空，跳过";
            }
            BlockPos ref = playerBedPos != null ? playerBedPos : player.blockPosition();
            List<BlockPos> beds = findFreeBeds(level, ref);
            List<EntityMaid> maids = findSleepingTimeMaids(level, player);
            // Both lists are built before either emptiness check, so the maid query runs even when
            // there is no bed.
            if (beds.isEmpty()) {
                return "玩家床 " + fmt(ref) + " 附近 " + SEARCH_RADIUS + " 格内没有空闲原版床 → 什么都不做";
            }
            if (maids.isEmpty()) {
                return "找到 " + beds.size() + " 张空床，但附近没有处于睡觉时段的女仆 → 什么都不做";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("空床 ").append(beds.size()).append(" 张；候选女仆 ").append(maids.size()).append(" 只");
            int placed = 0;
            for (EntityMaid maid : maids) {
                if (beds.isEmpty()) {
                    break;
                }
                // The bed leaves the list before the attempt, so a failed putToBed still uses up
                // that bed.
                BlockPos bed = beds.remove(0);
                if (putToBed(level, maid, bed)) {
                    // Only a successful placement is recorded, which makes the maid eligible for
                    // settlement and for the wake and release paths.
                    COT_MAIDS.put(maid.getUUID(), bed);
                    COT_OWNER.put(maid.getUUID(), player.getUUID());
                    sendLine(player, pick(SLEEP_LINES, level), maid);
                    placed++;
                    sb.append("；").append(nameOf(maid)).append(" → ").append(fmt(bed));
                }
            }
            sb.append("；共安置 ").append(placed).append(" 只");
            return sb.toString();
        } catch (Throwable t) {
            LoserMaster.logError("共枕：doCot 出错（已忽略）", t);
            return "异常：" + t;
        }
    }

    /**
     * Centres the maid on the bed block, sets the sleeping position and pose, asks the brain for
     * REST and flags both bed halves occupied. Returns true only when both isSleeping and the
     * SLEEPING pose hold afterwards.
     */
    public static boolean putToBed(ServerLevel level, EntityMaid maid, BlockPos bed) {
        try {
            if (level == null || maid == null || bed == null) {
                return false;
            }
            maid.setPos(bed.getX() + 0.5, bed.getY() + 0.5625, bed.getZ() + 0.5);
            // Velocity is zeroed so leftover motion does not carry the maid off the bed on the
            // next tick.
            maid.setDeltaMovement(0.0, 0.0, 0.0);
            maid.setSleepingPos(bed);
            maid.setPose(Pose.SLEEPING);
            try {
                setBrainActivity(maid, Activity.REST);
            } catch (Throwable t) {
                LoserMaster.logError("共枕：设置 REST 活动失败（她可能很快自己起床）", t);
            }
            setBedOccupied(level, bed, true);
            boolean isSleepingNow = maid.isSleeping();
            boolean poseSleeping = maid.getPose() == Pose.SLEEPING;
            LoserMaster.log("共枕：" + nameOf(maid) + " 上床 " + fmt(bed)
                    + " → isSleeping=" + isSleepingNow + " poseSLEEPING=" + poseSleeping);
            return isSleepingNow && poseSleeping;
        } catch (Throwable t) {
            LoserMaster.logError("共枕：putToBed 出错（已忽略）", t);
            return false;
        }
    }

    // ==================== 起床 ====================

    public static void wakeCotsFor(ServerLevel level, UUID playerId) {
        if (COT_MAIDS.isEmpty()) {
            return;
        }
        try {
            Iterator<Map.Entry<UUID, BlockPos>> it = COT_MAIDS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, BlockPos> e = it.next();
                UUID maidId = e.getKey();
                BlockPos bed = e.getValue();
                try {
                    UUID owner = COT_OWNER.get(maidId);
                    if (playerId != null && (owner == null || !owner.equals(playerId))) {
                        continue;
                    }
                    Entity ent = level != null ? level.getEntity(maidId) : null;
                    if (ent instanceof EntityMaid maid) {
                        wakeMaid(level, maid, bed, false);
                    } else {
                        LoserMaster.log("共枕：女仆不在当前世界或未加载，跳过恢复");
                    }
                    setBedOccupied(level, bed, false);
                } catch (Throwable ignoredOne) {
                    LoserMaster.logError("共枕：单只女仆起床处理出错（已忽略）", ignoredOne);
                }
                // Removal sits outside the per-maid try, so the entry is dropped even when waking
                // threw.
                COT_OWNER.remove(maidId);
                it.remove();
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：起床处理出错（已忽略）", t);
        }
    }

    /**
     * For each maid loaded in this level, the loop checks three cases in order. If her bed is gone
     * she is woken at once without stabilizing. If her schedule still says REST, REST is set again
     * on her brain to keep her asleep. If her schedule has moved on, she is woken normally and her
     * entry is dropped.
     */
    public static void releaseIfScheduleChanged(ServerLevel level) {
        if (COT_MAIDS.isEmpty()) {
            return;
        }
        try {
            Iterator<Map.Entry<UUID, BlockPos>> it = COT_MAIDS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, BlockPos> e = it.next();
                UUID maidId = e.getKey();
                BlockPos bed = e.getValue();
                try {
                    Entity ent = level != null ? level.getEntity(maidId) : null;
                    if (!(ent instanceof EntityMaid maid)) {
                        continue;
                    }
                    if (!(level.getBlockState(bed).getBlock() instanceof BedBlock)) {
                        LoserMaster.log("共枕：" + nameOf(maid) + " 的床已被破坏 → 立刻叫醒");
                        wakeMaid(level, maid, bed, true);
                        COT_OWNER.remove(maidId);
                        it.remove();
                        continue;
                    }
                    // The schedule is read fresh each tick, so this branch follows the maid's
                    // day-time schedule and not the player's sleep.
                    boolean stillRest = maid.getScheduleDetail() == Activity.REST;
                    if (stillRest) {
                        try {
                            setBrainActivity(maid, Activity.REST);
                        } catch (Throwable ignored) {
                        }
                    } else {
                        LoserMaster.log("共枕：" + nameOf(maid) + " 的日程已进入工作时间，让她起床");
                        wakeMaid(level, maid, bed, false);
                        COT_OWNER.remove(maidId);
                        it.remove();
                    }
                } catch (Throwable ignoredOne) {
                    LoserMaster.logError("共枕：单只女仆日程处理出错（已忽略）", ignoredOne);
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：releaseIfScheduleChanged 出错（已忽略）", t);
        }
    }

    private static void clearSleepSoft(ServerLevel level, EntityMaid maid, BlockPos bed) {
        try {
            if (maid == null) {
                return;
            }
            // The bed is freed in its own try, so a failure there does not stop the maid's sleep
            // state from being cleared.
            try {
                if (bed != null && level != null) {
                    setBedOccupied(level, bed, false);
                }
            } catch (Throwable ignoredBed) {
            }
            maid.stopSleeping();
            maid.clearSleepingPos();
            maid.setPose(Pose.STANDING);
            maid.setDeltaMovement(0.0, 0.0, 0.0);
            try {
                setBrainActivity(maid, Activity.WORK);
            } catch (Throwable ignored) {
            }
            LoserMaster.log("共枕：" + nameOf(maid) + " 温和放人完成 → pose=" + maid.getPose()
                    + " isSleeping=" + maid.isSleeping());
        } catch (Throwable t) {
            LoserMaster.logError("共枕：温和放人出错（已忽略）", t);
        }
    }

    /**
     * safeWake moves the maid first, so the track origin and stabilize anchor record her stand-up
     * spot. Both run before stopSleeping, so any later drift past the tolerance is pulled back on
     * the following ticks. A broken bed skips both entries.
     */
    private static void wakeMaid(ServerLevel level, EntityMaid maid, BlockPos bed, boolean bedBroken) {
        safeWake(level, maid, bed);
        if (!bedBroken) {
            startTrack(maid, "wake");
            stabilize(maid, maid.getX(), maid.getY(), maid.getZ(), "wake");
        }
        maid.stopSleeping();
        maid.clearSleepingPos();
        maid.setPose(Pose.STANDING);
        try {
            setBrainActivity(maid, Activity.WORK);
        } catch (Throwable e) {
        }
        maid.setDeltaMovement(0.0, 0.0, 0.0);
        maid.setPos(maid.position());
        LoserMaster.log("共枕：" + nameOf(maid) + " 起床 → pose=" + maid.getPose()
                + " isSleeping=" + maid.isSleeping()
                + " sleepingPos=" + maid.getSleepingPos().map(Object::toString).orElse("无"));
    }

    /**
     * Two separate try blocks make sure the tables are cleared even when waking fails. The first
     * wakeCotsFor call removes every entry, so later levels find the map already empty.
     */
    public static void resetAll() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                for (ServerLevel level : server.getAllLevels()) {
                    wakeCotsFor(level, null);
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：resetAll 起床失败（继续清理表）", t);
        }
        try {
            COT_MAIDS.clear();
            COT_OWNER.clear();
            TRIGGERED.clear();
            PENDING_SETTLE.clear();
            LAST_STATE.clear();
            STABILIZE.clear();
            TRACK.clear();
        } catch (Throwable t) {
        }
    }

    /**
     * Scans the 343 positions of the cube and keeps bed heads not flagged OCCUPIED, which leaves
     * out beds already in use. Results are sorted by squared distance; a head at offset (1,0,0)
     * scores 1 and comes before one at (2,0,1), which scores 5.
     */
    public static List<BlockPos> findFreeBeds(ServerLevel level, BlockPos playerBed) {
        List<BlockPos> beds = new ArrayList<>();
        try {
            if (level == null || playerBed == null) {
                return beds;
            }
            for (BlockPos pos : BlockPos.betweenClosed(
                    playerBed.getX() - SEARCH_RADIUS, playerBed.getY() - SEARCH_RADIUS, playerBed.getZ() - SEARCH_RADIUS,
                    playerBed.getX() + SEARCH_RADIUS, playerBed.getY() + SEARCH_RADIUS, playerBed.getZ() + SEARCH_RADIUS)) {
                BlockState state = level.getBlockState(pos);
                if (!(state.getBlock() instanceof BedBlock)) {
                    continue;
                }
                if (state.getValue(BedBlock.PART) != BedPart.HEAD) {
                    continue;
                }
                if (state.getValue(BedBlock.OCCUPIED)) {
                    continue;
                }
                // betweenClosed hands out a reused mutable position, so each kept position is
                // copied with immutable() before it is stored.
                beds.add(pos.immutable());
            }
            beds.sort((a, b) -> Double.compare(distSqr(a, playerBed), distSqr(b, playerBed)));
        } catch (Throwable t) {
            LoserMaster.logError("共枕：查找空闲床出错（已忽略）", t);
        }
        return beds;
    }

    /**
     * Keeps maids that are not already sleeping, not in home mode, not sitting, and whose schedule
     * is currently REST.
     */
    public static List<EntityMaid> findSleepingTimeMaids(ServerLevel level, ServerPlayer player) {
        List<EntityMaid> out = new ArrayList<>();
        try {
            for (EntityMaid maid : nearbyMaids(level, player)) {
                if (maid.isSleeping()) {
                    continue;
                }
                if (maid.isHomeModeEnable()) {
                    continue;
                }
                if (maid.isMaidInSittingPose()) {
                    continue;
                }
                if (maid.getScheduleDetail() != Activity.REST) {
                    continue;
                }
                out.add(maid);
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：查找候选女仆出错（已忽略）", t);
        }
        return out;
    }

    private static List<EntityMaid> nearbyMaids(ServerLevel level, ServerPlayer player) {
        if (level == null || player == null) {
            return new ArrayList<>();
        }
        double r = MAID_SEARCH_RADIUS;
        AABB box = new AABB(
                player.getX() - r, player.getY() - r, player.getZ() - r,
                player.getX() + r, player.getY() + r, player.getZ() + r);
        return level.getEntitiesOfClass(EntityMaid.class, box);
    }

    /**
     * Writes a half only when its flag differs, which avoids needless block updates. It then
     * follows the connected direction from the given half to update the other half as well.
     */
    public static void setBedOccupied(ServerLevel level, BlockPos bed, boolean occupied) {
        try {
            if (level == null || bed == null) {
                return;
            }
            BlockState state = level.getBlockState(bed);
            if (!(state.getBlock() instanceof BedBlock)) {
                return;
            }
            if (state.getValue(BedBlock.OCCUPIED) != occupied) {
                level.setBlock(bed, state.setValue(BedBlock.OCCUPIED, occupied), Block.UPDATE_ALL);
            }
            BlockPos other = bed.relative(BedBlock.getConnectedDirection(state));
            BlockState otherState = level.getBlockState(other);
            if (otherState.getBlock() instanceof BedBlock
                    && otherState.getValue(BedBlock.OCCUPIED) != occupied) {
                level.setBlock(other, otherState.setValue(BedBlock.OCCUPIED, occupied), Block.UPDATE_ALL);
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：设置床位占用失败（已忽略）", t);
        }
    }

    /**
     * When no stand spot is found, the maid is put back at the bed position; wakeMaid still goes
     * on to clear her sleep state.
     */
    private static void safeWake(ServerLevel level, EntityMaid maid, BlockPos bed) {
        try {
            BlockPos stand = findSafeStandPos(level, bed);
            if (stand != null) {
                maid.setPos(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
                LoserMaster.log("共枕：safeWake 安全落点=" + fmt(stand) + " (床=" + fmt(bed) + ")");
            } else {
                LoserMaster.log("共枕：safeWake 暂时找不到安全落点，本次先不起床（床=" + fmt(bed) + "）");
                maid.setPos(bed.getX() + 0.5, bed.getY() + 0.5625, bed.getZ() + 0.5);
            }
            maid.setDeltaMovement(0.0, 0.0, 0.0);
        } catch (Throwable t) {
            LoserMaster.logError("共枕：safeWake 出错（已忽略）", t);
        }
    }

    /**
     * Tries the 13 horizontal offsets at each height in the order 0, +1, -1, +2, which gives 52
     * candidates, and returns the first match. Offset (0,0) at the same height is the bed itself,
     * which is not air, so it never matches.
     */
    private static BlockPos findSafeStandPos(ServerLevel level, BlockPos bed) {
        if (level == null || bed == null) {
            return null;
        }
        final int[] yOffsets = {0, 1, -1, 2};
        final int[][] HORIZONTAL = {
                {0, 0},
                {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {-1, -1}, {1, -1}, {-1, 1},
                {2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int dy : yOffsets) {
            for (int[] h : HORIZONTAL) {
                BlockPos p = bed.offset(h[0], dy, h[1]);
                if (isSafeStand(level, p)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Needs a non-air block below and air at both feet and head height; a liquid below counts as
     * floor because it is not air.
     */
    private static boolean isSafeStand(ServerLevel level, BlockPos pos) {
        if (level.getBlockState(pos.below()).isAir()) {
            return false;
        }
        if (!level.getBlockState(pos).isAir()) {
            return false;
        }
        if (!level.getBlockState(pos.above()).isAir()) {
            return false;
        }
        return true;
    }

    // ==================== 起床后位置 3D 稳定期 ====================

    private static final class Stabilize {
        final EntityMaid maid;
        final double x, y, z;
        int left;
        Stabilize(EntityMaid m, double x, double y, double z, int ticks) {
            this.maid = m; this.x = x; this.y = y; this.z = z; this.left = ticks;
        }
    }

    private static void stabilize(EntityMaid maid, double x, double y, double z, String reason) {
        try {
            STABILIZE.put(maid.getUUID(), new Stabilize(maid, x, y, z, STABILIZE_TICKS));
            LoserMaster.log("共枕：STABILIZE " + nameOf(maid) + " → ("
                    + round2(x) + "," + round2(y) + "," + round2(z) + ")"
                    + " 原因=" + reason);
        } catch (Throwable t) {
            LoserMaster.logError("共枕：登记稳定期失败（已忽略）", t);
        }
    }

    /**
     * Each tick the countdown drops first and the entry goes once it hits zero or the maid is
     * removed. Otherwise velocity is zeroed, and an axis past the tolerance snaps her back;
     * example: anchor y 64.0 and maid at 65.6 gives dy 1.6, so she is moved.
     */
    private static void tickStabilize() {
        if (STABILIZE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Stabilize>> it = STABILIZE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Stabilize> e = it.next();
            try {
                Stabilize s = e.getValue();
                if (s == null || --s.left <= 0 || s.maid == null || s.maid.isRemoved()) {
                    it.remove();
                    continue;
                }
                s.maid.setDeltaMovement(0, 0, 0);
                double dx = Math.abs(s.maid.getX() - s.x);
                double dy = Math.abs(s.maid.getY() - s.y);
                double dz = Math.abs(s.maid.getZ() - s.z);
                if (dx > STABILIZE_TOLERANCE || dy > STABILIZE_TOLERANCE || dz > STABILIZE_TOLERANCE) {
                    s.maid.setPos(s.x, s.y, s.z);
                    LoserMaster.log("共枕：STABILIZE 拉回 " + nameOf(s.maid)
                            + " 偏移 (" + round2(dx) + "," + round2(dy) + "," + round2(dz) + ")");
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // ==================== 位置追踪期 ====================

    private static final class TrackInfo {
        final EntityMaid maid;
        int left;
        final double fromX, fromY, fromZ;
        TrackInfo(EntityMaid m, int ticks) {
            this.maid = m; this.left = ticks;
            this.fromX = m.getX(); this.fromY = m.getY(); this.fromZ = m.getZ();
        }
    }

    private static void startTrack(EntityMaid maid, String reason) {
        try {
            TRACK.put(maid.getUUID(), new TrackInfo(maid, TRACK_TICKS));
            LoserMaster.log("共枕：TRACK " + nameOf(maid) + " t+0 pos=(" + round2(maid.getX())
                    + "," + round2(maid.getY()) + "," + round2(maid.getZ())
                    + ") pose=" + maid.getPose() + " 原因=" + reason);
        } catch (Throwable t) {
            LoserMaster.logError("共枕：登记位置追踪失败（已忽略）", t);
        }
    }

    /**
     * Logs nothing until the countdown reaches zero, then writes the total displacement since
     * startTrack in a single line.
     */
    private static void tickTrack() {
        if (TRACK.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, TrackInfo>> it = TRACK.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TrackInfo> e = it.next();
            try {
                TrackInfo t = e.getValue();
                if (t != null && --t.left <= 0) {
                    if (t.maid != null && !t.maid.isRemoved()) {
                        double mx = t.maid.getX() - t.fromX;
                        double my = t.maid.getY() - t.fromY;
                        double mz = t.maid.getZ() - t.fromZ;
                        LoserMaster.log("共枕：TRACK 结束 " + nameOf(t.maid)
                                + " 位移 (" + round2(mx) + "," + round2(my) + "," + round2(mz) + ")"
                                + " pose=" + t.maid.getPose() + " onGround=" + t.maid.onGround());
                    }
                    it.remove();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // ==================== 结算 / 公共工具 ====================

    private static void onCotCompleted(ServerLevel level, ServerPlayer player, EntityMaid maid) {
        String name = MaidNameHelper.displayName(maid);
        try {
            grantBondReward(maid);
        } catch (Throwable t) {
            LoserMaster.logError("共枕：发放奖励失败（已忽略）", t);
        }
        try {
            sendLine(player, pick(WAKE_LINES, level), maid);
        } catch (Throwable t) {
            LoserMaster.logError("共枕：发送起床台词失败（已忽略）", t);
        }
        try {
            BondAdvancements.grantCoSleep(player, maid);
        } catch (Throwable t) {
            LoserMaster.logError("共枕：授予成就失败（已忽略）", t);
        }
        LoserMaster.log("共枕：结算完成 —— " + name + " +" + COT_POINTS);
    }

    /**
     * Compares bond points before and after the add. A rise means the points went to the bond,
     * which is then synced to clients. No rise means the reward went to favorability, and the
     * favorability read beforehand is logged.
     */
    private static void grantBondReward(EntityMaid maid) {
        try {
            if (maid == null) {
                return;
            }
            int favorBefore = -1;
            try { favorBefore = maid.getFavorability(); } catch (Throwable ignored) { }
            int before = BondAttachment.getPointsSafe(maid);
            boolean ok = BondAttachment.addBondOrFavor(maid, COT_POINTS);
            int after = BondAttachment.getPointsSafe(maid);
            boolean banked = after > before;
            LoserMaster.log("共枕：奖励 +" + COT_POINTS + " → " + nameOf(maid)
                    + " (" + (banked ? ("计入羁绊值 " + before + " → " + after)
                    : ("好感度未满，计入好感度，原 " + favorBefore)) + "，生效=" + ok + ")");
            if (banked) {
                try {
                    BondAttachment.Bond bond = BondAttachment.get(maid);
                    if (bond != null) {
                        BondNetwork.sync(maid, after,
                                bond.getAbsorb(), bond.getAbsorbCooldownEnd());
                    }
                } catch (Throwable t) {
                    LoserMaster.logError("共枕：同步羁绊值失败（已忽略）", t);
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("共枕：发放共枕奖励失败（已忽略）", t);
        }
    }

    /**
     * Returns an empty string for a null or empty array, and index 0 when there is no level. The
     * range check and the catch both fall back to the first line.
     */
    private static String pick(String[] lines, ServerLevel level) {
        try {
            if (lines == null || lines.length == 0) {
                return "";
            }
            int i;
            if (level != null) {
                i = level.getRandom().nextInt(lines.length);
            } else {
                i = 0;
            }
            if (i < 0 || i >= lines.length) {
                i = 0;
            }
            return lines[i];
        } catch (Throwable t) {
            return lines != null && lines.length > 0 ? lines[0] : "";
        }
    }

    /**
     * Fills %s with the display name, adds the maid's voice prefix and sends the line in light
     * purple. If any step throws, the raw line is sent without formatting.
     */
    private static void sendLine(ServerPlayer player, String line, EntityMaid maid) {
        try {
            if (player == null || line == null || line.isEmpty()) {
                return;
            }
            String name = MaidNameHelper.displayName(maid);
            String out = (name == null) ? line : line.replace("%s", name);
            out = MaidVoice.withPrefix(maid, out);
            player.sendSystemMessage(
                    Component.literal(out).withStyle(ChatFormatting.LIGHT_PURPLE));
        } catch (Throwable t) {
            LoserMaster.logError("共枕：发送台词失败，已退化为原文", t);
            try {
                player.sendSystemMessage(Component.literal(line));
            } catch (Throwable ignored) {
            }
        }
    }

    private static String nameOf(EntityMaid maid) {
        try {
            return maid.getName().getString();
        } catch (Throwable t) {
            return "女仆";
        }
    }

    /**
     * The int differences are squared as doubles, so large coordinates cannot overflow the
     * products.
     */
    private static double distSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static String fmt(BlockPos p) {
        if (p == null) {
            return "(null)";
        }
        return "(" + p.getX() + "," + p.getY() + "," + p.getZ() + ")";
    }

    /**
     * Example: 1.234 becomes 123.4, rounds to 123 and yields 1.23.
     */
    private static String round2(double v) {
        return String.valueOf(Math.round(v * 100) / 100.0);
    }
}
