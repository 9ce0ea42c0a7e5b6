/*
 * Adds bond information to the Jade tooltip of a maid. It always adds a bond/favorability line
 * from BondLevels.jadeText, adds an extra-health line when the bond level is at least 4, and adds
 * a resistance line when the level is at least 1. bondFor and absorbText pick their data source by
 * side: on the server they read BondAttachment, and on the client they read the caches that
 * BondNetwork fills from sync packets. The helpers return null, 0 or false on failure, so a
 * failure drops only that part, and anything that escapes is logged by the event handler.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.github.tartaricacid.touhoulittlemaid.api.event.AddJadeInfoEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Jade 对女仆 tooltip 追加显示。
 *
 * 用 AddJadeInfoEvent.getTooltip() 的 ITooltip.add(Component) 追加行。
 *
 * 显示内容：
 *   羁绊档位 / 好感度行
 *   额外血量行（档位 >= 4）
 *   抗性效果行（档位 >= 1）
 */
public class BondJadeHandler {

    private static final boolean SHOW_JADE = true;

    /** 额外血量上限 */
    private static final int ABSORB_MAX = 10;

    /**
     * Lines are added in a fixed order, and the first line controls the rest: if jadeText gives
     * null, the method returns before either optional line is built. levelOf is evaluated
     * separately for each optional line, with the same bond value.
     */
    @SubscribeEvent
    public void onAddJadeInfo(AddJadeInfoEvent event) {
        try {
            // The bondShowJade config switch turns off all lines at once, because it is checked
            // before any tooltip work.
            if (event == null || !LoserMasterConfig.bondShowJade) return;
            if (event.getMaid() == null) return;
            if (event.getTooltip() == null) return;

            EntityMaid maid = event.getMaid();
            int favorability = maid.getFavorability();
            int bond = bondFor(maid);
            String favLine = BondLevels.jadeText(bond, favorability);
            // A null favorability line stops everything, including the extra-health and resistance
            // lines.
            if (favLine == null) return;

            event.getTooltip().add(Component.literal(favLine));

            // 额外血量行：当前档位 >= 4 时才显示
            if (BondLevels.levelOf(bond) >= 4) {
                String shieldLine = absorbText(maid);
                if (shieldLine != null) event.getTooltip().add(Component.literal(shieldLine));
            }

            // 抗性效果行：当前档位 >= 1 才显示（含剩余时间）
            if (BondLevels.levelOf(bond) >= 1) {
                String resLine = resistanceText(maid);
                if (resLine != null) event.getTooltip().add(Component.literal(resLine));
            }
        } catch (Throwable t) {
            // Throwable is caught so that an error in tooltip building is only logged and does not
            // propagate out of the event.
            LoserMaster.logError("\u7f81\u7eca\uff1aJade \u8ffd\u52a0\u663e\u793a\u884c\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }

    /** 伤害抗性效果状态行；既无抗性效果也不在光环内时返回 null。 */
    private static String resistanceText(EntityMaid maid) {
        try {
            // getEffect gives null when the maid has no active resistance effect, which leads to
            // the aura fallback below.
            MobEffectInstance instance = maid.getEffect(MobEffects.DAMAGE_RESISTANCE);
            if (instance != null) {
                String effectName = instance.getEffect().value().getDisplayName().getString();
                int amplifier = instance.getAmplifier();
                String amplifierText;
                // Amplifier 0 shows no numeral. Amplifiers 1 to 4 map to "II" through "V", and 5
                // or more fall back to digits, so amplifier 6 shows "7".
                if (amplifier > 0) {
                    String[] roman = {"I", "II", "III", "IV", "V"};
                    amplifierText = " " + (amplifier < roman.length ? roman[amplifier] : String.valueOf(amplifier + 1));
                } else {
                    amplifierText = "";
                }
                // 从效果实例读取剩余时间（ticks → 秒）
                long remainingSeconds = instance.getDuration() / 20;
                // Integer division truncates ticks to whole seconds, so 39 ticks shows as 1.
                // Math.max keeps the shown value from going below 0.
                return effectName + amplifierText + "\uff08\u5269\u4f59 " + Math.max(0, remainingSeconds) + " \u79d2\uff09";
            }
            // 没有抗性效果但在主人身边 → 显示光环说明
            if (inAuraRange(maid)) {
                // This fixed aura text appears only when there is no effect instance and the owner
                // is within 10 blocks.
                return "\u6297\u6027\u63d0\u5347 I\uff08\u5149\u73af\u5185\uff09";
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 女仆是否在主人 10 格范围内 */
    private static boolean inAuraRange(EntityMaid maid) {
        try {
            LivingEntity owner = maid.getOwner();
            if (owner == null) return false;
            double dx = maid.getX() - owner.getX();
            double dy = maid.getY() - owner.getY();
            double dz = maid.getZ() - owner.getZ();
            // Squared distance is compared with 10 squared to avoid a square root. The boundary is
            // inclusive, so exactly 10 blocks counts as in range.
            return dx * dx + dy * dy + dz * dz <= 100.0;
        } catch (Throwable t) { return false; }
    }

    /**
     * 获取羁绊点数：服务端读附加，客户端读网络同步缓存。
     */
    private static int bondFor(EntityMaid maid) {
        try {
            boolean client;
            // If reading the level throws, the code treats it as the client and falls back to the
            // synced cache rather than the attachment.
            try { client = maid.level() != null && maid.level().isClientSide; }
            catch (Throwable t) { client = true; }

            if (client) {
                return BondNetwork.getClientBond(maid);
            }
            return BondAttachment.getPointsSafe(maid);
        } catch (Throwable t) {
            // A failure reads as 0 bond points, so the level checks in onAddJadeInfo see the
            // lowest bond.
            return 0;
        }
    }

    /** 额外血量文本：
     *  - 一行 "额外血量：X / 10"
     *  - 服务端冷却中时追加剩余分秒；客户端有冷却记录时只追加 "（冷却中）"
     *  - 既无额外血量也无冷却记录：返回 null（不显示）
     */
    private static String absorbText(EntityMaid maid) {
        try {
            boolean client;
            try { client = maid.level() != null && maid.level().isClientSide; }
            catch (Throwable t) { client = true; }

            if (!client) {
                // 服务端：从 Attachment 读，自带倒计时秒数
                BondAttachment.Bond b = BondAttachment.get(maid);
                if (b == null) return null;
                int absorb = b.getAbsorb();
                long cooldownEnd = b.getAbsorbCooldownEnd();
                // This returns null only when both values are zero or below. A pending cooldown
                // with 0 absorb still shows a "0 / 10" line.
                if (absorb <= 0 && cooldownEnd <= 0) return null; // 既没额外血量也没冷却记录，不显示

                StringBuilder sb = new StringBuilder();
                sb.append("\u989d\u5916\u8840\u91cf\uff1a").append(absorb).append(" / ").append(ABSORB_MAX);
                long now = 0;
                // now stays 0 when the level is missing or the read throws, so any positive
                // cooldownEnd then counts as still pending.
                try { now = maid.level() == null ? 0 : maid.level().getGameTime(); } catch (Throwable ignored) {}
                if (cooldownEnd > now) {
                    // Example: cooldownEnd − now = 2500 ticks gives 125 s, which is shown as 2
                    // minutes 5 seconds.
                    long remaining = (cooldownEnd - now) / 20; // ticks → 秒
                    long mins = remaining / 60;
                    long secs = remaining % 60;
                    sb.append("\uff08\u51b7\u5374\u4e2d\uff0c\u5269\u4f59 ").append(mins).append(" \u5206 ").append(secs).append(" \u79d2\uff09");
                }
                return sb.toString();
            }

            // 客户端：从 BondNetwork 的 absorb cache 读
            BondNetwork.AbsorbState s = BondNetwork.getClientAbsorb(maid.getId());
            if (s == null) return null;
            if (s.absorb() <= 0 && s.cooldownEnd() <= 0) return null; // 没额外血量也没冷却记录，不显示
            StringBuilder sb = new StringBuilder();
            sb.append("\u989d\u5916\u8840\u91cf\uff1a").append(s.absorb()).append(" / ").append(ABSORB_MAX);
            // The client does not compare against game time here, so any positive cached
            // cooldownEnd adds the cooling-down marker without a remaining time.
            if (s.cooldownEnd() > 0) {
                sb.append("\uff08\u51b7\u5374\u4e2d\uff09");
            }
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
