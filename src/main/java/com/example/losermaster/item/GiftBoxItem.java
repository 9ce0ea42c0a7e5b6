/*
 * Opening a box on the server draws a gift type from a weighted roll and gives the matching item
 * to the player, or drops it at his feet. One box is then used up unless he is in creative mode.
 * The client only reports success, and a missing gift item or a thrown error returns pass.
 */
package com.example.losermaster.item;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 礼物盒：右击打开，按 {@link GiftType} 的权重随机给出一份礼物，并消耗一个盒子（创造模式不消耗）。
 */
public class GiftBoxItem extends Item {

    public GiftBoxItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack box = player.getItemInHand(hand);
        // Only the server rolls and hands out the gift.
        if (level.isClientSide()) return InteractionResultHolder.success(box);
        try {
            // nextInt gives 0 to TOTAL_WEIGHT − 1, one value per unit of weight, and byRoll turns
            // that value into a type.
            GiftType type = GiftType.byRoll(level.getRandom().nextInt(GiftType.TOTAL_WEIGHT));
            Item gift = ModItems.giftOf(type);
            // Checked before anything is given or shrunk, so a missing item costs the player
            // nothing.
            if (gift == null) {
                LoserMaster.log("礼物盒：找不到礼物物品 " + type.itemId() + "，本次不打开");
                return InteractionResultHolder.pass(box);
            }
            ItemStack stack = new ItemStack(gift);
            // A full inventory drops the gift at the player, as the altar reward does.
            if (!player.addItem(stack)) {
                player.drop(stack, false);
            }
            // Because the box shrinks only after the gift is handed over, a failure while giving
            // leaves the box in hand.
            if (!player.getAbilities().instabuild) box.shrink(1);
            LoserMaster.log("礼物盒：" + player.getName().getString() + " 打开礼物盒，得到 " + type.zhName);
            return InteractionResultHolder.consume(box);
        } catch (Throwable t) {
            LoserMaster.logError("打开礼物盒时出错（已忽略）", t);
            return InteractionResultHolder.pass(box);
        }
    }
}
