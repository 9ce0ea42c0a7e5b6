/*
 * Reads Touhou Little Maid's per-maid favorability sources through reflection and turns changes in
 * them into bond points. Callers register maids with track and call tick every game tick. About
 * every 20 ticks, tick looks up each tracked maid across all server levels. sampleAndDetectChanges
 * then compares each source's Time object and tick count with the values stored at the previous
 * sample. When the maid's favorability is at least 384, onSourceTriggered converts the changed
 * sources into points. All per-maid state lives in static maps keyed by UUID, and the first
 * isAvailable call sets up the reflection.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * 羁绊来源：本体好感来源变化。
 *
 * <p>通过反射读取原版 {@code FavorabilityManager.counter}，定期采样各来源的计数变化；
 * 本体好感达到 384 后，按来源折算为羁绊值。
 */
public final class FavorabilityTracker {

    private FavorabilityTracker() {}

    // ==================== 反射方法 ====================

    private static boolean inited = false;
    /**
     * This flag is set only when both the counter field and getTickCount are found. While it is
     * false, tick and sampleAndDetectChanges do nothing, so these sources add no bond points.
     */
    private static boolean available = false;

    private static Field counterField;      // FavorabilityManager.counter
    private static Method getTickCount;     // FavorabilityManager.Time.getTickCount

    /** 本 Mod 追踪的女仆 UUID。 */
    private static final Set<UUID> TRACKED = new HashSet<>();

    /**
     * 每个女仆各来源最近一次见到的 {@code Time} 实例。
     *
     * <p>用 {@code IdentityHashMap} 按身份比较，用于发现实例被替换。
     */
    private static final Map<UUID, IdentityHashMap<String, Object>> LAST_TIME = new HashMap<>();
    /** 每个女仆各来源最近一次读到的 {@code getTickCount()}。 */
    private static final Map<UUID, Map<String, Integer>> LAST_TICK = new HashMap<>();
    /**
     * 已做过首次基线的女仆 UUID。
     *
     * <p>首次采样只记录基线，不计入增量。
     */
    private static final Set<UUID> BASELINED = new HashSet<>();

    /** 上一次采样的 game tick。 */
    private static long lastSampleTick = Long.MIN_VALUE;

    /** 每 {@value SAMPLE_INTERVAL_TICKS} tick（约 1s）采样一次。 */
    public static final int SAMPLE_INTERVAL_TICKS = 20;

    /**
     * inited is set before the lookups, so a failed or partial lookup is never retried.
     * counterField can stay set while available stays false.
     */
    private static void init() {
        if (inited) return;
        inited = true;
        try {
            // 按名查找 FavorabilityManager.counter 字段
            for (Field f : FavorabilityManager.class.getDeclaredFields()) {
                if ("counter".equals(f.getName())) {
                    counterField = f;
                    break;
                }
            }
            if (counterField == null) {
                LoserMaster.log("羁绊：未找到 FavorabilityManager.counter 字段，好感采样降级（羁绊值不会从原版来源增长）");
                return;
            }
            counterField.setAccessible(true);
            // Time is a nested class, so it is loaded by its binary name with '$'. getMethod finds
            // only a public getTickCount.
            Class<?> time = Class.forName("com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager$Time");
            getTickCount = time.getMethod("getTickCount");
            available = true;
            LoserMaster.log("羁绊：好感来源反射采样就绪（counter / Time.getTickCount）。");
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：反射初始化失败，采样降级", t);
        }
    }

    public static boolean isAvailable() {
        init();
        return available;
    }

    // ==================== 采样目标管理 ====================

    /** 登记采样目标。同一 maid 只登记一次。 */
    public static void track(EntityMaid maid) {
        try {
            if (maid == null) return;
            UUID id = maid.getUUID();
            if (TRACKED.contains(id)) return;
            TRACKED.add(id);
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：登记采样目标失败（已忽略）", t);
        }
    }

    public static boolean isTracked(EntityMaid maid) {
        try {
            return maid != null && TRACKED.contains(maid.getUUID());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 当前追踪目标数 */
    public static int trackedCount() {
        return TRACKED.size();
    }

    /** 全部被追踪 maid UUID 的副本。 */
    public static List<UUID> trackedIds() {
        // Returns a new list, so callers can change it or call forget while looping over it
        // without touching TRACKED.
        return new ArrayList<>(TRACKED);
    }

    /** 忘掉某 maid 的追踪及采样状态。 */
    public static void forget(UUID id) {
        if (id == null) return;
        try {
            TRACKED.remove(id);
            LAST_TIME.remove(id);
            LAST_TICK.remove(id);
            // Dropping BASELINED means that if the maid is tracked again, her first sample only
            // builds a fresh baseline.
            BASELINED.remove(id);
        } catch (Throwable ignored) {}
    }

    public static void clear() {
        TRACKED.clear();
        LAST_TIME.clear();
        LAST_TICK.clear();
        BASELINED.clear();
        // Resetting the timestamp lets the next tick sample at once instead of waiting out the
        // interval.
        lastSampleTick = Long.MIN_VALUE;
    }

    // ==================== 每 tick 采样 ====================

    /**
     * 每 {@link #SAMPLE_INTERVAL_TICKS} tick 对所有追踪的 maid 采样一次好感来源变化。
     */
    public static void tick(ServerLevel level, long gameTime) {
        try {
            if (level == null) return;
            if (!isAvailable()) return;

            // Example: with the last sample at 100, gameTime 119 gives 19 < 20 and returns, while
            // gameTime 120 samples and becomes the new lastSampleTick. The timestamp is updated
            // before the empty check, so the interval keeps running even with nothing tracked.
            if (lastSampleTick != Long.MIN_VALUE
                    && gameTime - lastSampleTick < SAMPLE_INTERVAL_TICKS) return;
            lastSampleTick = gameTime;

            if (TRACKED.isEmpty()) return;

            // Iterates a copy, so TRACKED can change during the loop without a
            // ConcurrentModificationException.
            for (UUID id : new ArrayList<>(TRACKED)) {
                // One sample covers every level, so the maid is looked up in all of them.
                Entity e = null;
                for (ServerLevel l : level.getServer().getAllLevels()) if (e == null) e = l.getEntity(id);
                // A maid not found in any level loses her baseline but stays tracked. When she is
                // found again, the first sample only rebuilds the baseline, so changes made while
                // she was away are never credited.
                if (!(e instanceof EntityMaid maid)) {
                    // 各维度中都找不到该女仆：清除采样状态，仍保留追踪
                    BASELINED.remove(id);
                    LAST_TIME.remove(id);
                    LAST_TICK.remove(id);
                    continue;
                }
                Map<String, Integer> changed = sampleAndDetectChanges(maid);
                if (!changed.isEmpty()) {
                    onSourceTriggered(maid, changed);
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：好感采样出错（已忽略）", t);
        }
    }

    /**
     * 读取 counter，返回本轮各来源的增量 {@code Map<来源, 增量>}。
     * <ul>
     *   <li>首次采样只建立基线，返回空 map。</li>
     *   <li>之后新出现的来源、{@code Time} 实例被替换或 {@code getTickCount()} 变大时记入增量。</li>
     * </ul>
     */
    public static Map<String, Integer> sampleAndDetectChanges(EntityMaid maid) {
        Map<String, Integer> out = new HashMap<>();
        if (!isAvailable() || maid == null) return out;
        try {
            UUID id = maid.getUUID();
            Object manager = maid.getFavorabilityManager();
            // The counter field is read from the maid's own manager. If its value is not a Map,
            // the sample returns nothing and the maid is not marked as baselined.
            if (!(counterField.get(manager) instanceof Map<?, ?> data)) return out;

            IdentityHashMap<String, Object> lastTime = LAST_TIME.computeIfAbsent(id, k -> new IdentityHashMap<>());
            Map<String, Integer> lastTick = LAST_TICK.computeIfAbsent(id, k -> new HashMap<>());
            boolean baselined = BASELINED.contains(id);

            for (Object key : new HashSet<>(data.keySet())) {
                // Source keys are stored and compared as their String.valueOf text, which is also
                // the key SOURCE_POINTS is looked up by.
                String name = String.valueOf(key);
                Object currentTime = data.get(key);
                if (currentTime == null) continue;
                // A getTickCount result that is not an Integer counts as 0.
                int currentTick = getTickCount.invoke(currentTime) instanceof Integer i ? i : 0;

                Object prevTime = lastTime.get(name);
                Integer prevTick = lastTick.get(name);
                boolean firstSeen = prevTime == null;
                // prevTime != currentTime compares object identity, so a new Time object for the
                // same source counts as a change even when the ticks are equal.
                boolean reborn = prevTime != null && prevTime != currentTime;       // 实例被替换
                boolean expanded = prevTick != null && currentTick > prevTick;      // tick 变大
                boolean fromZero = prevTick != null && prevTick == 0 && currentTick > 0;

                // A maid's first sample reports nothing. After that, a source is reported when it
                // is new, its Time object was replaced, or its tick count grew. Example: prevTick
                // 3 and currentTick 7 record 4. A replaced instance going from 5 to 2 records
                // max(0, -3) = 0 but is still reported. A new source records its whole current
                // tick.
                if (baselined && (firstSeen || reborn || expanded || fromZero)) {
                    // 无上次 tick 时取当前 tick，否则取差值
                    out.put(name, prevTick == null ? currentTick : Math.max(0, currentTick - prevTick));
                }

                // The stored values are refreshed on every pass, baseline or not, so the next
                // sample diffs against this one.
                lastTime.put(name, currentTime);
                lastTick.put(name, currentTick);
            }
            // 标记已建立基线
            BASELINED.add(id);
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：读取 counter 失败（已忽略）", t);
        }
        return out;
    }

    // ==================== 羁绊折算 ====================

    /** 开启羁绊折算所需的本体好感。 */
    private static final int FAVORABILITY_ARRIVES_AT = 384;

    /** 每个来源折算的羁绊点数。 */
    private static final Map<String, Integer> SOURCE_POINTS = new HashMap<>();
    /**
     * Any source not in the table below counts +1.
     */
    private static final int UNKNOWN_SOURCE_POINTS = 1;   // 未列出的来源记 +1
    static {
        SOURCE_POINTS.put("HomeMeal", 1);
        SOURCE_POINTS.put("WorkMeal", 1);
        SOURCE_POINTS.put("StealEdibleBlock", 1);
        SOURCE_POINTS.put("BookShelf", 2);
        SOURCE_POINTS.put("Computer", 2);
        SOURCE_POINTS.put("Keyboard", 2);
        SOURCE_POINTS.put("Gomoku", 2);
        SOURCE_POINTS.put("Sleep", 2);
        SOURCE_POINTS.put("OnHomeMeal", 1);
        SOURCE_POINTS.put("GomokuWin", 8);
        SOURCE_POINTS.put("CChessWin", 4);
        SOURCE_POINTS.put("WChessWin", 4);
        SOURCE_POINTS.put("Death", -2);
    }

    /**
     * Each reported source adds its table value once, whatever its delta, so a source reported
     * with 0 still counts. Example: GomokuWin and Death give 8 + (-2) = 6, logged as "GomokuWin+8,
     * Death-2".
     */
    private static void onSourceTriggered(EntityMaid maid, Map<String, Integer> changed) {
        try {
            if (changed.isEmpty()) return;
            // 本体好感须 ≥ 384 才折算羁绊
            int fav;
            try { fav = maid.getFavorability(); } catch (Throwable t) { return; }
            // Changes that arrive below 384, or when favorability cannot be read, are dropped. The
            // sample has already moved the baseline, so they are never counted later.
            if (fav < FAVORABILITY_ARRIVES_AT) return;

            int pts = 0;
            StringBuilder srcLabel = new StringBuilder();
            for (String name : changed.keySet()) {
                Integer v = SOURCE_POINTS.get(name);
                int p = v != null ? v : UNKNOWN_SOURCE_POINTS;
                pts += p;
                if (srcLabel.length() > 0) srcLabel.append(", ");
                srcLabel.append(name).append(p >= 0 ? "+" : "").append(p);
            }
            // A net of zero, such as BookShelf +2 with Death -2, changes nothing and is not
            // logged.
            if (pts == 0) return;

            // Points are read before and after addPoints only for the log line.
            int oldPoints = BondAttachment.getPointsSafe(maid);
            BondAttachment.addPoints(maid, pts);
            int newPoints = BondAttachment.getPointsSafe(maid);

            LoserMaster.log("羁绊来源[本体好感]：" + maid.getName().getString()
                    + " " + srcLabel + " → 羁绊 " + oldPoints + " → " + newPoints);
            try {
                BondAttachment.Bond b = BondAttachment.get(maid);
                // Syncs only when BondAttachment.get returns a bond. A failed sync is ignored and
                // does not undo the added points.
                if (b != null) BondNetwork.sync(maid, newPoints, b.getAbsorb(), b.getAbsorbCooldownEnd());
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：记录/折算来源触发失败（已忽略）", t);
        }
    }

    /**
     * 溢出公式：本体好感加上变化量后超过 384 的部分。
     *
     * @param currentFavorability 当前本体好感
     * @param delta               本体好感变化量
     * @return 溢出的本体好感点数；总和 ≤ 384 时为 0。
     */
    public static int overflowOf(int currentFavorability, int delta) {
        // Example: 380 + 10 = 390 gives 6. 380 + 4 = 384 gives 0, since reaching exactly 384 is
        // not overflow.
        int total = currentFavorability + delta;
        if (total <= FAVORABILITY_ARRIVES_AT) return 0;
        return total - FAVORABILITY_ARRIVES_AT;
    }

    /** 仅适用于女仆实体（好感只存在女仆身上）。 */
    public static boolean isTrackable(LivingEntity entity) {
        // Any EntityMaid qualifies; favorability and tracking state are not checked.
        return entity instanceof EntityMaid;
    }
}
