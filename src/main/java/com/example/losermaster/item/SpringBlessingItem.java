/*
 * Implements a maid bauble that cancels a maid's death once per configured cooldown. The item
 * class supplies the name, the glint and a tooltip that reads the remaining cooldown on the
 * client. The nested Bauble handles the death hook: it stores the cooldown's end as an absolute
 * game tick in the stack's custom data, restores health, swaps harmful effects for buffs and hands
 * off to TeleportHelper. The only link between the two sides is that custom-data key, so the
 * tooltip countdown reflects whatever onDeath last wrote.
 */
package com.example.losermaster.item;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.example.losermaster.util.GradientText;
import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * 「春风祝颂你的旅途」——放进女仆饰品栏就生效的护身符。
 *
 * <p>饰品逻辑由 {@link Bauble} 实现。女仆死亡时（冷却已结束、且伤害不绕过无敌），
 * {@link Bauble#onDeath} 会：
 * <ol>
 *     <li>写入新的冷却结束时刻</li>
 *     <li>阻止死亡，播放图腾粒子并向主人播放图腾音效</li>
 *     <li>回复生命</li>
 *     <li>清空所有负面效果</li>
 *     <li>获得抗性、生命恢复、力量与伤害吸收</li>
 *     <li>尝试传送到附近的安全落点</li>
 * </ol>
 *
 * <p>冷却与各效果时长均取自 {@code LoserMasterConfig}。
 */
public class SpringBlessingItem extends Item {

    private static final String SUBTITLE = "飞吧，朝向春天";
    /** 名字金色 */
    public static final ChatFormatting NAME_COLOR = ChatFormatting.GOLD;

    public SpringBlessingItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        if (stack != null && stack.has(DataComponents.CUSTOM_NAME)) return super.getName(stack);
        return Component.literal("春风祝颂你的旅途").withStyle(NAME_COLOR);
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                TooltipContext context,
                                List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
        try {
            tooltipComponents.add(GradientText.subtitle(SUBTITLE));
            tooltipComponents.add(GradientText.hint(
                    "放进她的饰品栏吧——危险来临时，春风会替你托住她"));
            // rem is -1 when no client level is available or reading fails; neither branch matches
            // then, so no cooldown line is shown.
            long rem = Bauble.remainingSeconds(stack);
            if (rem > 0) {
                tooltipComponents.add(GradientText.warn("冷却中：还需 " + rem + " 秒"));
            } else if (rem == 0) {
                tooltipComponents.add(GradientText.hint("春风已就绪"));
            }
        } catch (Throwable t) {
            tooltipComponents.add(Component.literal("飞吧，朝向春天"));
        }
    }

    /** 始终显示附魔光效 */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    /** IMaidBauble 实现：死亡救场 + 冷却 + tooltip 进度 */
    public static class Bauble implements IMaidBauble {

        /** NBT 键名：记录冷却结束时的绝对游戏时间 */
        private static final String NBT_COOLDOWN = "SpringBlessingCooldownEnd";

        /** 读取冷却结束时刻（游戏 tick）；0 表示未用过或读取失败 */
        private static long getCooldownEnd(ItemStack stack) {
            try {
                CustomData data = stack.get(DataComponents.CUSTOM_DATA);
                if (data == null || data.isEmpty()) return 0L;
                CompoundTag tag = data.copyTag();
                // getLong yields 0 when the key is absent, which callers treat as never used and
                // therefore ready.
                return tag.getLong(NBT_COOLDOWN);
            } catch (Throwable t) {
                return 0L;
            }
        }

        private static void setCooldownEnd(ItemStack stack, long endTick) {
            try {
                CompoundTag tag = new CompoundTag();
                CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
                // Existing custom data is carried over so other keys on the stack survive; only
                // the cooldown entry is overwritten.
                if (existing != null && !existing.isEmpty()) tag = existing.copyTag();
                tag.putLong(NBT_COOLDOWN, endTick);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            } catch (Throwable ignored) { }
        }

        /**
         * 剩余冷却秒数（向上取整）；已就绪或从未使用返回 0，取不到客户端世界返回 -1。
         * 供 tooltip 显示。
         */
        public static long remainingSeconds(ItemStack stack) {
            try {
                Level level = clientLevel();
                if (level == null) return -1L;
                long remainTicks = getCooldownEnd(stack) - level.getGameTime();
                if (remainTicks <= 0) return 0L;
                // Ceiling division by 20 ticks per second: 21 ticks left gives (21+19)/20 = 2
                // seconds, and 20 ticks gives 1.
                return (remainTicks + 19L) / 20L;
            } catch (Throwable t) {
                return -1;
            }
        }

        private static Level clientLevel() {
            try {
                // Any failure reaching the client instance is caught and reported as no level,
                // which remainingSeconds turns into -1.
                return Minecraft.getInstance().level;
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public boolean onDeath(EntityMaid maid, ItemStack baubleItem, DamageSource source) {
            try {
                // 绕过无敌的伤害不拦截
                if (source != null && source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                    // Damage tagged as bypassing invulnerability is never intercepted, and in that
                    // case the cooldown is not consumed.
                    return false;
                }

                // 1) 冷却校验（绝对游戏时间，存 NBT）
                long gameTime = maid.level().getGameTime();
                long cooldownEnd = getCooldownEnd(baubleItem);
                if (cooldownEnd > gameTime) {
                    LoserMaster.log("春风祝颂：冷却中（剩余 "
                            + ((cooldownEnd - gameTime) / 20L) + " 秒），本次不触发。");
                    return false;
                }
                // The cooldown is written before any healing or effect, so a later exception in
                // this method still consumes the charge. With cooldownMinutes at 10, the end lies
                // 10*60*20 = 12000 ticks ahead.
                setCooldownEnd(baubleItem, gameTime + (long) LoserMasterConfig.cooldownMinutes * 60L * 20L);

                // 2) 立即复苏
                maid.setHealth(1);
                // 3) 图腾复活粒子 + 音效（音效额外推给主人）
                maid.level().broadcastEntityEvent(maid, (byte) 35);
                playTotemSoundToOwner(maid);

                // 4) 血量低于半血时补到半血，否则补满
                float maxHp = maid.getMaxHealth();
                float hp = maid.getHealth();
                float half = maxHp * 0.5f;
                // With health just set to 1 and a max health of 20, half is 10 and 1 < 10, so
                // health becomes min(20, max(1, 10)) = 10. The full-heal branch applies only when
                // max health is 2 or less.
                maid.setHealth(Math.min(maxHp, Math.max(hp, hp < half ? half : maxHp)));

                // 5) 清除全部负面效果
                clearHarmfulEffects(maid);
                // 6) 施加加护状态（秒数可配置）
                addEffect(maid, MobEffects.DAMAGE_RESISTANCE, LoserMasterConfig.resistanceSeconds, 1);
                addEffect(maid, MobEffects.REGENERATION,      LoserMasterConfig.regenerationSeconds, 0);
                addEffect(maid, MobEffects.DAMAGE_BOOST,      LoserMasterConfig.strengthSeconds, 2);
                // 伤害吸收，复用抗性时长
                addEffect(maid, MobEffects.ABSORPTION,        LoserMasterConfig.resistanceSeconds, 1);

                // 7) 传送到附近的安全落点
                TeleportHelper.tryTeleport(maid);

                LoserMaster.log("春风祝颂触发成功：" + maid.getName().getString());
                return true;
            } catch (Throwable t) {
                // Any failure is logged and reported as not triggered, though the cooldown may
                // already have been written by then.
                LoserMaster.logError("春风祝颂触发时出错（已忽略，游戏继续）", t);
                return false;
            }
        }

        private void addEffect(EntityMaid maid, Holder<MobEffect> effect, int seconds, int amp) {
            try {
                // Seconds are converted to ticks at 20 per second; a failure on one effect is
                // logged and the remaining effects are still applied.
                maid.addEffect(new MobEffectInstance(effect, seconds * 20, amp));
            } catch (Throwable t) {
                LoserMaster.logError("添加效果失败", t);
            }
        }

        /**
         * 向主人播放图腾音效：在女仆位置构造 {@code ClientboundSoundPacket} 发送给主人（ServerPlayer）。
         */
        private void playTotemSoundToOwner(EntityMaid maid) {
            try {
                // The sound goes to the owner alone, and only when the owner resolves to a
                // ServerPlayer; otherwise nothing is sent.
                if (!(maid.getOwner() instanceof ServerPlayer player)) return;
                SoundEvent totem = BuiltInRegistries.SOUND_EVENT.get(
                        ResourceLocation.tryParse("minecraft:item.totem.use"));
                if (totem == null) return;
                player.connection.send(new ClientboundSoundPacket(
                        Holder.direct(totem), SoundSource.PLAYERS,
                        maid.getX(), maid.getY(), maid.getZ(),
                        1.0f, 1.0f, maid.level().getRandom().nextLong()));
            } catch (Throwable t) {
                LoserMaster.logError("播放图腾音效失败", t);
            }
        }

        /** 清除女仆身上全部判定为负面（非 beneficial）的效果 */
        private void clearHarmfulEffects(EntityMaid maid) {
            try {
                // Harmful effects are collected first and removed in a second pass, so the
                // active-effect collection is not modified while it is being iterated.
                List<Holder<MobEffect>> removeList = new ArrayList<>();
                for (MobEffectInstance inst : maid.getActiveEffects()) {
                    if (!inst.getEffect().value().isBeneficial()) removeList.add(inst.getEffect());
                }
                for (Holder<MobEffect> holder : removeList) {
                    maid.removeEffect(holder);
                }
            } catch (Throwable t) {
                LoserMaster.logError("清除负面效果失败", t);
            }
        }
    }
}
