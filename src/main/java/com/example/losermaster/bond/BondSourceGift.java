/*
 * Handles the server side of a player handing a gift item to a maid. deliver checks the stack, the
 * world and the owner, then tests the day's count (kept by GiftCounterAttachment) against the
 * configured cap. It then adds points through BondAttachment and answers with a chat line, heart
 * particles and a sound sent only to that player. A static map keyed by maid UUID holds each
 * maid's game-day index and that day's favourite gift type, so favoriteOf and deliver see the same
 * daily pick. isGift, typeOf, favoriteOf, deliver, forget and clear catch Throwable rather than
 * letting it reach the caller.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.example.losermaster.item.GiftItem;
import com.example.losermaster.item.GiftType;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 羁绊来源：赠礼 —— 玩家把礼物物品送给女仆，提升羁绊度（好感度未满时计入好感度）。
 *
 * • 纯服务端：判定、加分、台词、粒子、音效都在服务端完成。
 * • 每位女仆 1 个 RAM 状态对象——当日游戏天与当日「最想要」的礼物种类。
 * • 日切由"当前游戏刻 / 24000"隐式实现，不监听跨日事件。
 * • 「最想要」每人每日用世界随机数抽 1 个种类。
 * • 加分统一走 BondAttachment.addBondOrFavor；今日已接受数量记在 GiftCounterAttachment。
 */
public final class BondSourceGift {
    private BondSourceGift() {
    }

    /** 一天的游戏刻数。 */
    private static final long TICKS_PER_DAY = 24_000L;

    /** 每位女仆今日接受礼物的计数 + 游戏天 + 当日最想要，纯 RAM。 */
    private static final class State {
        /**
         * Long.MIN_VALUE can never equal a day index computed from game time, so the first stateOf
         * call for a new entry always takes the reset branch and rolls a favourite.
         */
        long day = Long.MIN_VALUE;
        int acceptedToday;
        /**
         * Null until rolled; stateOf re-rolls on every access while it is still null.
         */
        GiftType favorite;
    }

    /** 女仆 UUID → 状态。RAM-only，关服即重置。 */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** 收下礼物后女仆的口癖。%s=女仆名。 */
    private static final String[] LINES_ACCEPT = {
            "欸……这是给 %s 的吗？谢谢主人！",
            "主人的手……好暖。这个 %s 会好好收着的。",
            "%s 收下啦。其实，只要是你给的，什么都好。",
            "这、这个……%s 很喜欢哦，真的。",
            "嘿嘿……被主人惦记着，比礼物本身还开心呢。",
            "主人怎么会想到送这个呀？%s 都记在心里了。",
            "谢谢主人。%s 会把它放在每天都能看见的地方。",
            "呀，被主人发现了 %s 想要这个……",
            "%s 收下了哦。作为回礼……%s 今天可以多陪主人一会儿吗？",
            "主人对 %s 这么好，%s 会得意忘形的哦。",
            "唔……该说什么好呢。总之，谢谢主人。",
            "%s 把它藏在怀里了，谁都不给看。"
    };

    /** 正中「今日最想要」时更雀跃的女仆口癖。%s=女仆名。 */
    private static final String[] LINES_FAVORITE = {
            "这个……！主人怎么会知道 %s 一直想要这个……",
            "呜……%s 是不是被主人看穿了。",
            "谢谢、谢谢主人……%s 现在高兴得说不出话来了。",
            "主人是怎么知道的呀……%s 明明谁都没说过。",
            "是它、真的是它……！今天一整天 %s 都会笑着的。"
    };

    /** 当日礼物次数超上限时的女仆拒收口癖。%s=女仆名。 */
    private static final String[] LINES_REFUSE = {
            "主人，%s 今天已经收过一份心意了……明天再给 %s 好不好？",
            "今天就到这里吧。再收下去，%s 会变得太贪心的。",
            "这份先留在主人那里……明天，%s 会等着你的。"
    };

    /** 是否女仆礼物物品（异常时返回 false）。 */
    public static boolean isGift(ItemStack stack) {
        // The catch also covers failures inside getItem, so any odd stack is simply treated as
        // "not a gift".
        try {
            return stack != null
                    && !stack.isEmpty()
                    && stack.getItem() instanceof GiftItem;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 取出礼物物品的 GiftType；非礼物或异常返 null。 */
    public static GiftType typeOf(ItemStack stack) {
        try {
            // Going through isGift first means the cast below only runs on stacks already known to
            // hold a GiftItem.
            if (!isGift(stack)) return null;
            return ((GiftItem) stack.getItem()).getGiftType();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 查该女仆当日"最想要"的礼物种类；首次访问或跨游戏天时顺带抽签。
     * 非服务端世界或异常时返回 null。
     */
    public static GiftType favoriteOf(EntityMaid maid) {
        try {
            if (maid == null) return null;
            // The daily roll needs the server world's random source, so on the client this returns
            // null and creates no state; on the server, calling it creates the maid's state entry
            // as a side effect.
            if (!(maid.level() instanceof ServerLevel level)) return null;
            return stateOf(maid, level.getGameTime()).favorite;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 玩家把礼物 ItemStack 送给女仆。
     * 命中：addBondOrFavor + 计数 + 台词（最想要走特殊口） + ❤ + 升级音效 + 消耗物品，返回 true。
     * 拦截：达上限 → 拒收口 + 物品不消耗，返回 true。
     * 退化：非礼物/非服务端/非主人 → 返回 false。
     * 异常：吞掉 + 物品不消耗，返回 false。
     */
    public static boolean deliver(EntityMaid maid, Player player, ItemStack stack) {
        try {
            // The checks run from cheapest to most specific, and each failing check returns false
            // with the stack untouched.
            if (maid == null || player == null || stack == null) return false;
            GiftType type = typeOf(stack);
            if (type == null) return false;            // 非礼物
            if (!(maid.level() instanceof ServerLevel level)) return false;
            if (!isOwner(maid, player)) return false;

            // The same tick value feeds both the in-memory day index and the counter attachment,
            // so both agree on which day it is.
            long nowTick = level.getGameTime();
            State state = stateOf(maid, nowTick);

            // 每日物品数量上限闸门——达上限时拒收 + 物品不消耗 + 拒收口。
            // 注意：上限是「今日已接受几份物品」，不看羁绊度/好感度多少。
            int dailyCap = LoserMasterConfig.bondGiftDailyCap;
            int existingCount = GiftCounterAttachment.acceptedToday(maid, nowTick);
            // A cap of zero or less disables the gate. With a cap of 3 and an existing count of 3,
            // the gift is refused; returning true tells the caller the interaction was handled
            // even though nothing was consumed.
            if (dailyCap > 0 && existingCount >= dailyCap) {
                sendLine(player, pick(LINES_REFUSE, level), maid, ChatFormatting.GRAY);
                LoserMaster.log("羁绊来源[赠礼]：" + nameOf(maid)
                        + " 今日已接受 " + existingCount + "/" + dailyCap
                        + " 个礼物，本次拒绝（物品未消耗）");
                return true;
            }

            // GiftType values are compared by identity; the null guard keeps a missing favourite
            // from ever matching.
            boolean isFavorite = state.favorite != null && state.favorite == type;
            int pts = type.pointsFor(isFavorite);

            // 加分口径统一在 BondAttachment.addBondOrFavor；本类只记账与台词。
            int favorBefore = -1;
            try {
                favorBefore = maid.getFavorability();
            } catch (Throwable ignore) {
            }
            int beforePoints = BondAttachment.getPointsSafe(maid);
            boolean added = BondAttachment.addBondOrFavor(maid, pts);
            int afterPoints = BondAttachment.getPointsSafe(maid);
            // When addBondOrFavor puts the points into favourability instead, bond points stay
            // unchanged and this is false. For example, 40 before and 45 after gives true and
            // selects the bond wording in the log.
            boolean bondIncreased = afterPoints > beforePoints;
            try {
                FavorabilityTracker.track(maid);
            } catch (Throwable ignore) {
            }

            // 记账今日第几份物品——即使这一份没让羁绊值变动，也占一份
            int newCount = GiftCounterAttachment.markAccepted(maid, nowTick);

            LoserMaster.log("羁绊来源[赠礼]：" + nameOf(maid)
                    + " 收到 [" + type.id + "] +" + pts
                    + (isFavorite ? "（★最想要）" : "")
                    + (bondIncreased
                            ? "（计入羁绊值 " + beforePoints + " → " + afterPoints + "）"
                            : "（好感度未满，计入好感度，原 " + favorBefore + "）")
                    + "，今日 " + newCount + "/" + (dailyCap <= 0 ? "∞" : String.valueOf(dailyCap))
                    + "，可赠物品种类标签 " + type.itemTag().location());
            if (!added) {
                // 加分未生效时不消耗物品
                LoserMaster.log("羁绊来源[赠礼]：加分未生效，物品未消耗。");
                // Returns true so the caller stops handling the interaction, but the stack is not
                // shrunk.
                return true;
            }

            // 羁绊值有增长时同步到客户端
            if (bondIncreased) {
                // Clients are synced only on a real bond-point rise, carrying the current absorb
                // value and cooldown end along with the new points.
                try {
                    BondAttachment.Bond bond = BondAttachment.get(maid);
                    if (bond != null) {
                        BondNetwork.sync(maid, afterPoints, bond.getAbsorb(), bond.getAbsorbCooldownEnd());
                    }
                } catch (Throwable t) {
                    LoserMaster.logError("羁绊来源[赠礼]：同步羁绊值失败（已忽略）", t);
                }
            }

            // 女仆口癖 → 爱心 → 升级音效 → 消耗物品
            sendLine(player, pick(isFavorite ? LINES_FAVORITE : LINES_ACCEPT, level),
                    maid, isFavorite ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE);
            sendHeartsTo(player, level, maid);
            playLevelUpSoundTo(player, level, maid);
            try {
                // Creative-mode players keep the stack; anyone else loses exactly one item,
                // regardless of the stack size.
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1); // 创造模式不消耗
                }
            } catch (Throwable t) {
                LoserMaster.logError("羁绊来源[赠礼]：消耗礼物失败（已忽略）", t);
            }
            return true;
        } catch (Throwable e) {
            // Anything thrown before the shrink step lands here, so the item stays in the player's
            // hand.
            LoserMaster.logError("羁绊来源[赠礼]：赠送失败（已忽略，物品未消耗）", e);
            return false;
        }
    }

    // ── 工具 ────────────────────────────────────────────────────────────

    /** 释放该女仆的内存状态。 */
    public static void forget(UUID id) {
        try {
            // The catch means callers can pass any UUID, including one with no entry.
            STATES.remove(id);
        } catch (Throwable ignore) {
            // 永不向上传
        }
    }

    /**
     * The number of maids that currently have a state entry, i.e. ones touched by favoriteOf or
     * deliver since the last forget or clear.
     */
    public static int trackedCount() {
        return STATES.size();
    }

    /** 清空全部赠送缓存。 */
    public static void clear() {
        try {
            STATES.clear();
        } catch (Throwable ignore) {
            // 清理只求不抛
        }
    }

    /** 取该女仆今日的状态对象；跨游戏天时清零+重抽最想要。首次访问时也抽签。 */
    private static State stateOf(EntityMaid maid, long nowTick) {
        UUID id = maid.getUUID();
        State s = STATES.get(id);
        if (s == null) {
            s = new State();
            STATES.put(id, s);
        }
        // Integer division gives the day index: tick 47999 is day 1 and tick 50000 is day 2, so
        // crossing a multiple of 24000 starts a new day.
        long today = nowTick / TICKS_PER_DAY;
        if (s.day != today) {
            s.day = today;
            // Resetting this alongside the favourite keeps every field of the entry scoped to the
            // same day.
            s.acceptedToday = 0;
            // 每日重抽「最想要」：同一人不同天可能不同喜好
            s.favorite = rollFavorite(maid);
        }
        if (s.favorite == null) {
            // 仍未抽到时补抽
            s.favorite = rollFavorite(maid);
        }
        return s;
    }

    /** 给该女仆今天抽一个「最想要」礼物种类。 */
    private static GiftType rollFavorite(EntityMaid maid) {
        try {
            if (maid.level() instanceof ServerLevel level) {
                // The roll runs from 0 to TOTAL_WEIGHT - 1, which byRoll maps to a type.
                return GiftType.byRoll(level.getRandom().nextInt(GiftType.TOTAL_WEIGHT));
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊来源[赠礼]：抽取「最想要」失败（已忽略）", e);
        }
        // SWEET is returned when the world is not a server world or when the roll throws, so the
        // favourite never stays null because of this method.
        return GiftType.SWEET;
    }

    /** 服务器权威的主人校验：该女仆的 OwnerUUID 是否等于当前玩家。 */
    private static boolean isOwner(EntityMaid maid, Player player) {
        try {
            UUID owner = maid.getOwnerUUID();
            if (owner == null) {
                return true; // 无主人数据 → 放行
            }
            // The owner is matched by UUID equality, not by player name.
            return owner.equals(player.getUUID());
        } catch (Throwable t) {
            return true;
        }
    }

    /** 从文案池用世界随机数抽一句，越界回落首句，永不抛。 */
    private static String pick(String[] lines, ServerLevel level) {
        try {
            if (lines == null || lines.length == 0) {
                return "";
            }
            // nextInt with the array length as bound already stays in range; the check below only
            // guards against a misbehaving random source.
            int idx = level.getRandom().nextInt(lines.length);
            if (idx < 0 || idx >= lines.length) {
                idx = 0;
            }
            return lines[idx];
        } catch (Throwable t) {
            // If even the random call fails, the first line of the pool is used.
            return lines != null && lines.length > 0 ? lines[0] : "";
        }
    }

    /** 对指定玩家发女仆口癖（把 %s 替换为女仆名）。 */
    private static void sendLine(Player player, String line, EntityMaid maid, ChatFormatting color) {
        try {
            // Empty or null lines send nothing, which is what pick returns for an empty pool.
            if (line == null || line.isEmpty()) {
                return;
            }
            String name = MaidNameHelper.displayName(maid);
            // replace swaps every %s, so a line containing two placeholders shows the name twice;
            // with a null name the placeholders stay as literal text.
            String text = name == null ? line : line.replace("%s", name);
            player.sendSystemMessage(Component.literal(MaidVoice.withPrefix(maid, text)).withStyle(color));
        } catch (Throwable t) {
            try {
                // The fallback sends the raw line with no voice prefix, colour or name
                // substitution.
                player.sendSystemMessage(Component.literal(line));
            } catch (Throwable ignore) {
            }
        }
    }

    /** 女仆名（永不抛）。 */
    private static String nameOf(EntityMaid maid) {
        try {
            return maid.getName().getString();
        } catch (Throwable t) {
            return "女仆";
        }
    }

    /**
     * 对指定玩家单独发送 minecraft:entity.player.levelup —— 音效只给对应玩家。
     * 走 ClientboundSoundPacket（按 Holder + 坐标 + 音源）。
     */
    private static void playLevelUpSoundTo(Player player, ServerLevel level, EntityMaid maid) {
        try {
            if (!(player instanceof ServerPlayer sp)) return;
            // The id is parsed and then looked up in the sound registry; a missing entry is logged
            // and the method returns quietly.
            ResourceLocation loc = ResourceLocation.tryParse("minecraft:entity.player.levelup");
            if (loc == null) return;
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(loc);
            if (sound == null) {
                LoserMaster.log("羁绊来源[赠礼]：未找到升级音效 " + loc);
                return;
            }
            Holder<SoundEvent> holder = Holder.direct(sound);
            // Sending the packet on this player's connection means only that client plays the
            // sound. It is positioned at the maid, at volume and pitch 1.0, with a seed taken from
            // the world random.
            sp.connection.send(new ClientboundSoundPacket(
                    holder, SoundSource.PLAYERS,
                    maid.getX(), maid.getY(), maid.getZ(),
                    1.0F, 1.0F, level.getRandom().nextLong()));
        } catch (Throwable e) {
            LoserMaster.logError("羁绊来源[赠礼]：播放升级音效失败（已忽略）", e);
        }
    }

    /** 向指定玩家发若干 minecraft:heart 粒子包，只该玩家客户端渲染。 */
    private static void sendHeartsTo(Player player, ServerLevel level, EntityMaid maid) {
        try {
            if (!(player instanceof ServerPlayer sp)) return;
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(
                    ResourceLocation.tryParse("minecraft:heart"));
            if (type == null) return;
            // The cast works because the heart type is a simple particle type that serves as its
            // own options; any other type would throw, which the catch below logs.
            ParticleOptions particle = (ParticleOptions) type;
            int n = LoserMasterConfig.particleCount;
            // A configured count of zero or less sends no particles.
            if (n > 40) n = 40; // 粒子包数量上限
            for (int i = 0; i < n; i++) {
                // Horizontal offsets fall in [-1, 1) around the maid and the vertical offset in
                // [0.5, 1.5), so the hearts appear around and above her.
                double ox = (level.getRandom().nextDouble() - 0.5D) * 2.0D;
                double oz = (level.getRandom().nextDouble() - 0.5D) * 2.0D;
                double oy = 0.5D + level.getRandom().nextDouble() * 1.0D;
                // Each packet carries a count of 1 with zero spread and speed, so the random
                // offsets alone scatter the hearts.
                sp.connection.send(new ClientboundLevelParticlesPacket(
                        particle, false,
                        maid.getX() + ox, maid.getY() + oy, maid.getZ() + oz,
                        0.0F, 0.0F, 0.0F, 0.0F, 1));
            }
        } catch (Throwable e) {
            LoserMaster.logError("羁绊来源[赠礼]：发送爱心粒子失败（已忽略）", e);
        }
    }
}
