/*
 * Maps cumulative bond points to levels 0 to 4 against a fixed threshold table, and takes level
 * names and the Jade progress line from that same level index.
 */
package com.example.losermaster.bond;

/**
 * 羁绊等级：零级到四级，四级为满级（之后羁绊值照涨但不升级）。
 */
public final class BondLevels {

    /** 升到一级、二级、三级、四级各需的累计羁绊值。 */
    private static final int[] THRESHOLDS = {100, 300, 600, 1000};

    private static final String[] DISPLAY_NAMES = {"零级", "一级", "二级", "三级", "四级"};

    private static final String[] NAMES = {"初识", "熟悉", "亲近", "信赖", "形影不离"};

    private BondLevels() {}

    /** 这些羁绊值所达到的等级（0 到 4）。 */
    public static int levelOf(int points) {
        // Counts thresholds passed: 150 passes 100 but not 300, giving level 1; 1000 gives 4 and
        // stops at the array end; negative points give 0.
        int level = 0;
        while (level < THRESHOLDS.length && points >= THRESHOLDS[level]) level++;
        return level;
    }

    /** 从该等级升到下一级所需的累计羁绊值；只对四级以下有意义。 */
    public static int nextThreshold(int level) {
        return THRESHOLDS[level];
    }

    /** 玩家看到的等级名，如「一级」。 */
    public static String displayName(int level) {
        return DISPLAY_NAMES[level];
    }

    /** 等级的短名。 */
    public static String nameOf(int level) {
        return NAMES[level];
    }

    /**
     * Jade 显示行：好感度未满 384 时为 null（按设计不显示羁绊）；
     * 否则为「羁绊：一级（150 / 300）」，满级时不带「/ 下一级」。
     */
    public static String jadeText(int points, int favorability) {
        if (favorability < BondAttachment.FAVORABILITY_MAX) return null;
        int level = levelOf(points);
        // nextThreshold has no entry for level 4, so at full level only the points show, e.g. 1200
        // gives 「羁绊：四级（1200）」.
        String progress = level >= 4 ? String.valueOf(points) : points + " / " + nextThreshold(level);
        return "羁绊：" + displayName(level) + "（" + progress + "）";
    }
}
