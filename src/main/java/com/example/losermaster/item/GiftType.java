/*
 * Lists the gift flavours with their ids, tag suffixes, weights, point values and names. Registry
 * ids, translation keys and item tags are derived from the id and tag strings. byRoll maps any
 * integer to a flavour by walking cumulative weights, and pointsFor and byId support scoring and
 * string lookup.
 */
package com.example.losermaster.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * 「给她的小惊喜」的五种口味。
 *
 * <p>每种口味带有标识、标签名、随机权重、点数以及中英文名称；
 * 权重总和为 {@link #TOTAL_WEIGHT}。
 */
public enum GiftType {

    SWEET   ("sweet",    "sweet",    19, 15, "给她的小惊喜（甜点）",  "A Little Surprise (Sweets)"),
    FLOWER  ("flower",   "flower",   19, 15, "给她的小惊喜（鲜花）",  "A Little Surprise (Flowers)"),
    SPARKLE ("sparkle",  "sparkle",  19, 15, "给她的小惊喜（亮晶晶）","A Little Surprise (Sparkles)"),
    STORYBOOK("storybook","storybook",19, 15, "给她的小惊喜（故事书）", "A Little Surprise (Storybook)"),
    /**
     * The weights 19+19+19+19+24 sum to 100, matching TOTAL_WEIGHT. If they summed to less, rolls
     * past the total would fall through to the SWEET default in byRoll.
     */
    CAKE    ("cake",     "cake",     24, 15, "给她的小惊喜（蛋糕！！）","A Little Surprise (Cake!!)");

    /** 字符串标识 */
    public final String id;
    /** 物品标签名后缀：标签为 {@code gift_<tag>} */
    public final String tag;
    /** 随机抽到的权重 */
    public final int weight;
    /** 普通赠送加的心意点数 */
    public final int points;
    /** 中文名 */
    public final String zhName;
    /** 英文名 */
    public final String enName;

    GiftType(String id, String tag, int weight, int points, String zhName, String enName) {
        this.id = id;
        this.tag = tag;
        this.weight = weight;
        this.points = points;
        this.zhName = zhName;
        this.enName = enName;
    }

    /** 物品注册名，由枚举驱动 */
    public String itemId() {
        return "gift_" + id;
    }

    /** 翻译键 */
    public String translationKey() {
        // For example, CAKE gives the item id gift_cake and the key item.loser_master.gift_cake.
        return "item.loser_master." + itemId();
    }

    /** 物品侧的分类标签 */
    public TagKey<Item> itemTag() {
        return TagKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("loser_master", "gift_" + tag));
    }

    /** 按是否为最爱口味结算点数 */
    public int pointsFor(boolean isFavorite) {
        // A favourite gift yields the flat FAVORITE_POINTS of 20, regardless of the flavour's own
        // points, which are 15 for every flavour.
        return isFavorite ? FAVORITE_POINTS : points;
    }

    /** 最爱口味一笔给的点数 */
    public static final int FAVORITE_POINTS = 20;

    /** 权重总和 */
    public static final int TOTAL_WEIGHT = 100;

    /**
     * 把一个随机数按权重落到对应口味（先对 {@link #TOTAL_WEIGHT} 取模，负数转正）。
     */
    public static GiftType byRoll(int roll) {
        try {
            int r = roll % TOTAL_WEIGHT;
            // Java's % keeps the dividend's sign, so a roll of -7 gives -7 and is shifted to 93.
            // 93 passes the cumulative bounds 19, 38, 57 and 76 and falls under 100, giving CAKE.
            if (r < 0) r += TOTAL_WEIGHT;
            int acc = 0;
            for (GiftType t : values()) {
                acc += t.weight;
                if (r < acc) return t;
            }
        } catch (Throwable ignored) { }
        return SWEET;
    }

    /** 按标识查找口味；为 null 或找不到时返回 null */
    public static GiftType byId(String id) {
        try {
            if (id == null) return null;
            for (GiftType t : values()) {
                if (t.id.equals(id)) return t;
            }
        } catch (Throwable ignored) { }
        return null;
    }
}
