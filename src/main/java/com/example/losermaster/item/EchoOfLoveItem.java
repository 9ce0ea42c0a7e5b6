/*
 * Defines a display-only item with a fixed light-purple name (unless the stack carries a custom
 * name), a two-line tooltip and a permanent enchantment glint. It adds no use or interaction
 * behaviour of its own.
 */
package com.example.losermaster.item;

import com.example.losermaster.util.GradientText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 「爱的回响」。
 *
 * <p>物品本身只提供名称、副标题与提示文字，并始终带附魔光效。
 */
public class EchoOfLoveItem extends Item {

    /** 副标题 */
    public static final String SUBTITLE = "再次见面时，心跳比我先认出你";
    /** 名字颜色（浅紫） */
    public static final ChatFormatting NAME_COLOR = ChatFormatting.LIGHT_PURPLE;

    public EchoOfLoveItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // A player-set custom name takes priority, and a null stack falls through to the built-in
        // name instead of reaching super.
        if (stack != null && stack.has(DataComponents.CUSTOM_NAME)) return super.getName(stack);
        return Component.literal("“爱的回响”").withStyle(NAME_COLOR);
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                TooltipContext context,
                                List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        try {
            tooltipComponents.add(GradientText.subtitle(SUBTITLE));
            tooltipComponents.add(Component.literal("潜行时，把它交到她手里——她会明白你的心意")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } catch (Throwable t) {
            // If building the gradient subtitle or the hint throws, only the plain, unstyled
            // subtitle text is added, so the tooltip still shows something.
            tooltipComponents.add(Component.literal("再次见面时，心跳比我先认出你"));
        }
    }

    /** 始终显示附魔光效 */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
