/*
 * Binds one GiftType to each item instance. The type fixed at construction picks the default
 * display name, a custom name on the stack overrides it, and every stack gets the same one-line
 * hint tooltip.
 */
package com.example.losermaster.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 「给她的小惊喜」——每种 {@link GiftType} 对应一个物品实例。
 *
 * <p>种类在构造时传入，决定物品的显示名称。
 */
public class GiftItem extends Item {

    /**
     * A null type is tolerated, and getName then shows the generic surprise name instead of a
     * flavour name.
     */
    private final GiftType type;

    public GiftItem(GiftType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    /** 构造时指定的礼物种类 */
    public GiftType getGiftType() {
        return type;
    }

    @Override
    public Component getName(ItemStack stack) {
        try {
            if (stack != null && stack.has(DataComponents.CUSTOM_NAME)) return super.getName(stack);
            return Component.literal(type == null ? "给她的小惊喜" : type.zhName)
                    .withStyle(ChatFormatting.LIGHT_PURPLE);
        } catch (Throwable t) {
            // Any failure while building the styled name defers to the item's registered name.
            return super.getName(stack);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        try {
            // Errors are swallowed, so the tooltip simply lacks the hint rather than failing.
            tooltipComponents.add(Component.literal("潜行时右击女仆，把这份心意送给她")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } catch (Throwable ignored) { }
    }
}
