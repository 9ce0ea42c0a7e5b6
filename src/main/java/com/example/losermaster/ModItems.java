/*
 * Declares the mod's item register: three fixed items, one GiftItem for each of five GiftType
 * constants, and two plain items. giftOf scans GIFTS for a bound holder whose GiftItem carries the
 * requested type. allGifts runs every GiftType through giftOf in enum order and drops the nulls.
 * Both helpers swallow any Throwable and return whatever they have so far.
 */
package com.example.losermaster;

import com.example.losermaster.item.EchoOfLoveItem;
import com.example.losermaster.item.GiftBoxItem;
import com.example.losermaster.item.GiftItem;
import com.example.losermaster.item.GiftType;
import com.example.losermaster.item.SpringBlessingItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("loser_master");

    public static final DeferredItem<Item> SPRING_BLESSING =
            ITEMS.registerItem("spring_blessing", SpringBlessingItem::new);

    public static final DeferredItem<Item> ECHO_OF_LOVE =
            ITEMS.registerItem("echo_of_love", EchoOfLoveItem::new);

    public static final DeferredItem<Item> GIFT_BOX =
            ITEMS.registerItem("gift_box", GiftBoxItem::new);

    private static DeferredItem<Item> registerGift(GiftType gt) {
        // The registry name comes from gt.itemId(), and the created GiftItem keeps gt, which is
        // what giftOf later matches on.
        return ITEMS.registerItem(gt.itemId(),
                (Item.Properties p) -> new GiftItem(gt, p));
    }

    public static final DeferredItem<Item> GIFT_SWEET = registerGift(GiftType.SWEET);
    public static final DeferredItem<Item> GIFT_FLOWER = registerGift(GiftType.FLOWER);
    public static final DeferredItem<Item> GIFT_SPARKLE = registerGift(GiftType.SPARKLE);
    public static final DeferredItem<Item> GIFT_STORYBOOK = registerGift(GiftType.STORYBOOK);
    public static final DeferredItem<Item> GIFT_CAKE = registerGift(GiftType.CAKE);

    /**
     * This order fixes both the creative tab order and the scan order in giftOf.
     */
    public static final List<DeferredItem<Item>> GIFTS = List.of(
            GIFT_SWEET, GIFT_FLOWER, GIFT_SPARKLE, GIFT_STORYBOOK, GIFT_CAKE);

    public static Item giftOf(GiftType gt) {
        try {
            if (gt == null) return null;
            for (DeferredItem<Item> d : allGiftObjects()) {
                // Unbound holders are skipped, so get is called only once registration has bound
                // the item.
                if (d == null || !d.isBound()) continue;
                Item item = d.get();
                if (item instanceof GiftItem g && g.getGiftType() == gt) return item;
            }
        } catch (Throwable ignored) {
        }
        // A null type, no match, or any error during the scan all end in null.
        return null;
    }

    public static List<Item> allGifts() {
        List<Item> out = new ArrayList<>();
        try {
            for (GiftType gt : GiftType.values()) {
                Item item = giftOf(gt);
                // A GiftType with no bound gift item is left out, so the list can be shorter than
                // values().
                if (item != null) out.add(item);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static List<DeferredItem<Item>> allGiftObjects() {
        // The scan gets its own copy rather than iterating GIFTS itself.
        return new ArrayList<>(GIFTS);
    }

    public static final DeferredItem<Item> TAB_ICON =
            ITEMS.registerSimpleItem("tab_icon", new Item.Properties());

    public static final DeferredItem<Item> BOND_HEART =
            ITEMS.registerSimpleItem("bond_heart", new Item.Properties());

    private ModItems() {}
}
