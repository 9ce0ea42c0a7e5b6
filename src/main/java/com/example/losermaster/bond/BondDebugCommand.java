/*
 * Registers a permission-level-2 `loser_master bond` command tree that reads, sets, adjusts and
 * diagnoses the bond points of the maid nearest the command source. Each subcommand finds its
 * target through nearestMaid, reads or writes through BondAttachment and BondLevels, and prints
 * lines with reply. After a write, replySync clears the server's recorded sent value before
 * forcing a sync. Every handler wraps its body in a catch-all that routes failures to fail, which
 * logs and returns 0, while success returns 1.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * /loser_master bond 调试指令（需要权限等级 2）：
 *   bond get                        读取最近女仆的羁绊值、等级、好感度
 *   bond set <点数>                 先把好感度补满，再设定羁绊值，范围 0-1000000
 *   bond add <±增加点数>            当前加上该点数，负数为减
 *   bond info                       详细诊断：羁绊值 / 吸收层状态 / 抗性效果 / 主人距离
 *
 * 都是针对「离指令执行者最近的女仆实体」操作。
 */
public final class BondDebugCommand {

    /** 指令可设定 / 增减的羁绊值上限。 */
    private static final int MAX_POINTS = 1_000_000;

    /** 最近女仆的查找范围（格）。 */
    private static final double SEARCH_RADIUS = 16.0D;

    /**
     * Static-only holder; never instantiated.
     */
    private BondDebugCommand() {}

    /**
     * Brigadier rejects out-of-range arguments before any handler runs, so set only sees
     * 0..1,000,000 and add only sees -1,000,000..1,000,000. A failure while registering is logged
     * and not rethrown, so the whole command tree is simply absent.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        try {
            dispatcher.register(Commands.literal("loser_master")
                    .requires(src -> src.hasPermission(2))
                    .then(Commands.literal("bond")
                            .then(Commands.literal("get")
                                    .executes(ctx -> get(ctx)))
                            .then(Commands.literal("set")
                                    .then(Commands.argument("points", IntegerArgumentType.integer(0, MAX_POINTS))
                                            .executes(ctx -> set(ctx, IntegerArgumentType.getInteger(ctx, "points")))))
                            .then(Commands.literal("add")
                                    .then(Commands.argument("points", IntegerArgumentType.integer(-MAX_POINTS, MAX_POINTS))
                                            .executes(ctx -> add(ctx, IntegerArgumentType.getInteger(ctx, "points")))))
                            .then(Commands.literal("info")
                                    .executes(ctx -> info(ctx)))));
        } catch (Throwable t) {
            LoserMaster.logError("注册调试指令失败", t);
        }
    }

    /** bond get */
    private static int get(CommandContext<CommandSourceStack> ctx) {
        try {
            CommandSourceStack src = ctx.getSource();
            EntityMaid maid = nearestMaid(src);
            // The cast turns the 16.0 radius into "16" in the message.
            if (maid == null) return reply(src, "§c附近 " + (int) SEARCH_RADIUS + " 格内没有女仆");
            // Reading through getPointsSafe rather than BondAttachment.get means get has no
            // bail-out for a missing attachment, unlike set and add.
            int points = BondAttachment.getPointsSafe(maid);
            int level = BondLevels.levelOf(points);
            reply(src, "§e=== 羁绊值 ===");
            reply(src, "§7女仆: §f" + maid.getName().getString() + "  §7UUID=" + shortId(maid));
            reply(src, "§7羁绊值: §a" + points);
            reply(src, "§7等级: §b" + BondLevels.displayName(level) + " §7（" + BondLevels.nameOf(level) + "）");
            // Level 4 is treated as the top, so nextThreshold is only asked for levels below it;
            // Math.max keeps the "remaining" figure from going negative.
            if (level >= 4) {
                reply(src, "§7下一级门槛: §f（已满级，之后照涨但不升级）");
            } else {
                int next = BondLevels.nextThreshold(level);
                reply(src, "§7下一级门槛: §f" + next + "  §7（还差 " + Math.max(0, next - points) + "）");
            }
            // A failed read yields -1, which fails the full check and shows the not-full note.
            int favor = favorabilityOf(maid);
            reply(src, "§7好感度: §f" + favor + " / 384"
                    + (favor >= BondAttachment.FAVORABILITY_MAX ? "  §a（已满级，可积累羁绊）" : "  §c（未满级，按设计不显示羁绊）"));
            return 1;
        } catch (Throwable t) { return fail(ctx, "读取羁绊值失败", t); }
    }

    /** bond set <点数> */
    private static int set(CommandContext<CommandSourceStack> ctx, int points) {
        try {
            CommandSourceStack src = ctx.getSource();
            EntityMaid maid = nearestMaid(src);
            if (maid == null) return reply(src, "§c附近没有女仆");
            BondAttachment.Bond bond = BondAttachment.get(maid);
            if (bond == null) return reply(src, "§c羁绊数据未挂载（这只女仆可能不是本体女仆）");

            // Old values are captured before any mutation so the report can show before → after.
            int oldFavor = favorabilityOf(maid);
            int oldPoints = bond.getPoints();
            // Favorability is filled before the points are written; the get output ties bond
            // accumulation and display to full favorability, so the new value takes effect.
            int fillDelta = fillFavorability(maid);

            bond.setPoints(points);
            int newFavor = favorabilityOf(maid);
            // Re-reading from the attachment reports what was actually stored rather than echoing
            // the requested number.
            int newSafe = BondAttachment.getPointsSafe(maid);

            reply(src, "§e=== bond set " + points + " ===");
            reply(src, "§7好感度: §f" + oldFavor + " → §a" + newFavor
                    + " §7（" + (fillDelta > 0 ? "补满，+ " + fillDelta : "本来就是满的")
                    + " / 384）");
            reply(src, "§7羁绊值: §f" + oldPoints + " → §a" + newSafe
                    + "  §7等级 " + BondLevels.displayName(BondLevels.levelOf(newSafe)));

            replySync(src, maid, newSafe);
            return 1;
        } catch (Throwable t) { return fail(ctx, "设置羁绊值失败", t); }
    }

    /** bond add <±点数>：正数先补满好感度，多出的进羁绊值；负数先扣羁绊值，再扣好感度 */
    private static int add(CommandContext<CommandSourceStack> ctx, int delta) {
        try {
            CommandSourceStack src = ctx.getSource();
            EntityMaid maid = nearestMaid(src);
            if (maid == null) return reply(src, "§c附近没有女仆");
            // Zero is answered early and counts as success, so nothing is written or synced.
            if (delta == 0) return reply(src, "§e数值为 0，没有产生任何变化");
            BondAttachment.Bond bond = BondAttachment.get(maid);
            if (bond == null) return reply(src, "§c羁绊数据未挂载（这只女仆可能不是本体女仆）");

            int beforeFavor = favorabilityOf(maid);
            int beforeBond = bond.getPoints();
            int favorDelta = 0;
            int bondDelta = 0;
            int wasted = 0;

            // Positive input fills the favorability gap first, and only the remainder goes to
            // bond. With a gap of 4 and delta +10, favorDelta is 4 and bondDelta is 6; with no
            // gap, all 10 go to bond.
            if (delta > 0) {
                int favorGap = Math.max(0, BondAttachment.FAVORABILITY_MAX - beforeFavor);
                favorDelta = Math.min(favorGap, delta);
                bondDelta = delta - favorDelta;
            } else {
                int totalNeed = -delta;
                int bondMinus = Math.min(Math.max(0, beforeBond), totalNeed);
                int favorNeed = totalNeed - bondMinus;
                int favorMinus = Math.min(Math.max(0, beforeFavor), favorNeed);
                favorDelta = -favorMinus;
                bondDelta = -bondMinus;
                wasted = totalNeed - bondMinus - favorMinus;
            }

            // Only non-zero parts are applied, so an unchanged side is never touched.
            if (favorDelta != 0) maid.getFavorabilityManager().add(favorDelta);
            if (bondDelta != 0) BondAttachment.addPoints(maid, bondDelta);

            // The after values are read back, so the printed differences show real changes even if
            // the managers applied less than planned.
            int afterFavor = favorabilityOf(maid);
            int afterBond = BondAttachment.getPointsSafe(maid);

            reply(src, "§e=== bond add " + sign(delta) + " ===");
            reply(src, "§7好感度: §f" + beforeFavor + " → §" + colorOf(favorDelta)
                    + afterFavor + " §7（" + sign(afterFavor - beforeFavor) + "）");
            reply(src, "§7羁绊值: §f" + beforeBond + " → §" + colorOf(bondDelta)
                    + afterBond + " §7（" + sign(afterBond - beforeBond) + "）");
            // wasted can only be positive on the negative path.
            if (wasted > 0) {
                reply(src, "§e注意：好感度与羁绊值都已见底，" + wasted + " 点无处可扣，已作废");
            }
            reply(src, "§7等级 " + BondLevels.displayName(BondLevels.levelOf(afterBond)));

            replySync(src, maid, afterBond);
            return 1;
        } catch (Throwable t) { return fail(ctx, "增加羁绊值失败", t); }
    }

    /** bond info —— 羁绊值、吸收层状态、抗性效果、主人距离一次看齐 */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        try {
            CommandSourceStack src = ctx.getSource();
            EntityMaid maid = nearestMaid(src);
            if (maid == null) return reply(src, "§c附近没有女仆");

            int points = BondAttachment.getPointsSafe(maid);
            int level = BondLevels.levelOf(points);
            int favor = favorabilityOf(maid);

            reply(src, "§e=== 羁绊诊断 ===");
            reply(src, "§7女仆: §f" + maid.getName().getString()
                    + "  §7UUID=" + shortId(maid) + "  §7entityId=" + maid.getId());
            reply(src, "§7好感度: §f" + favor + " / 384"
                    + "   §7羁绊值: §a" + points
                    + "   §7等级: §b" + BondLevels.displayName(level));

            // Without an attachment, only the absorb line degrades; the rest of the diagnosis
            // still prints.
            BondAttachment.Bond bond = BondAttachment.get(maid);
            if (bond == null) {
                reply(src, "§c伤害吸收层: §c羁绊数据未挂载");
            } else {
                int absorb = bond.getAbsorb();
                long end = bond.getAbsorbCooldownEnd();
                // now stays 0 when the level is missing or the read throws, which makes any
                // positive cooldown end look pending.
                long now = 0L;
                try { now = maid.level() == null ? 0L : maid.level().getGameTime(); } catch (Throwable ignored) {}
                String cdDesc;
                // Three states: end ≤ 0 means no cooldown, end beyond now is counting down, and
                // anything else has expired. At 20 ticks per second, 2400 ticks left prints "120
                // seconds (2 minutes)".
                if (end <= 0L) {
                    cdDesc = "§a不在冷却";
                } else if (end > now) {
                    long left = end - now;
                    cdDesc = "§c冷却中，剩余 " + (left / 20L) + " 秒（" + (left / 1200L) + " 分钟）";
                } else {
                    cdDesc = "§e冷却已到期（将在下一次刷新时回满）";
                }
                reply(src, "§7伤害吸收: §f" + absorb
                        + "  §7冷却结束刻: §f" + end
                        + "  §7当前刻: §f" + now
                        + "   §7状态: " + cdDesc);
            }
            // The counts come from BondNetwork's client cache and its server-side record of sent
            // values.
            reply(src, "§7客户端同步缓存条数: §f" + BondNetwork.clientCacheSize()
                    + "   §7服务端已记录发送值条数: " + BondNetwork.serverTrackedCount());

            // This section has its own catch, so a failure here still lets the closing hints
            // print.
            try {
                MobEffectInstance resist = maid.getEffect(MobEffects.DAMAGE_RESISTANCE);
                if (resist == null) {
                    reply(src, "§7抗性效果（服务端）: §c无");
                } else {
                    // The amplifier is zero-based, so amplifier 0 is shown as level 1; duration is
                    // in ticks and divided by 20 for seconds.
                    reply(src, "§7抗性效果（服务端）: §a有  等级=" + (resist.getAmplifier() + 1)
                            + "  剩余=" + resist.getDuration() + " tick（" + (resist.getDuration() / 20L) + " 秒）"
                            + "  可见=" + resist.isVisible());
                }
                LivingEntity owner = maid.getOwner();
                if (owner == null) {
                    reply(src, "§7主人: §c读不到（不在线/未驯服）");
                } else {
                    double dx = maid.getX() - owner.getX();
                    double dy = maid.getY() - owner.getY();
                    double dz = maid.getZ() - owner.getZ();
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    reply(src, "§7与主人距离: §f" + String.format("%.2f", d) + " 格"
                            + (d <= 10.0 ? "  §a（在光环内）" : "  §c（已出光环）"));
                }
            } catch (Throwable t) {
                reply(src, "§c抗性诊断失败: " + t);
            }

            reply(src, "§8（Jade 读的是客户端缓存；服务端视角直接读 attachment）");
            // The hint branches on the same favor-below-max test that add's positive path uses to
            // split points.
            reply(src, "§7加点分流："
                    + (favor < BondAttachment.FAVORABILITY_MAX
                        ? "好感度未满 → add 会先把好感补满，多出的才进羁绊值"
                        : "好感度已满 → add 全部计入羁绊值"));
            return 1;
        } catch (Throwable t) { return fail(ctx, "打印羁绊诊断失败", t); }
    }

    /** 把好感度硬拉到满（384），返回实际增量 */
    private static int fillFavorability(EntityMaid maid) {
        try {
            int now = favorabilityOf(maid);
            // The gap is measured against FAVORABILITY_MAX; an already-full or over-full value
            // returns 0 without calling the manager.
            int gap = BondAttachment.FAVORABILITY_MAX - now;
            if (gap <= 0) return 0;
            maid.getFavorabilityManager().add(gap);
            // This returns the measured increase rather than the requested gap, floored at 0, so
            // set reports what the manager really applied.
            return Math.max(0, favorabilityOf(maid) - now);
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：补满好感度失败（已忽略）", t);
            // On failure it returns 0, so set still writes the points and reports favorability as
            // "already full".
            return 0;
        }
    }

    /** 读取女仆当前好感度；异常时返回 -1 */
    private static int favorabilityOf(EntityMaid maid) {
        try {
            return maid.getFavorability();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Only positives get an explicit "+": 5 → "+5", -3 → "-3", 0 → "0".
     */
    private static String sign(int delta) {
        return delta > 0 ? "+" + delta : Integer.toString(delta);
    }

    /**
     * This returns the formatting-code letter placed after "§": green for a gain, red for a loss,
     * gray for no change.
     */
    private static String colorOf(int delta) {
        if (delta > 0) return "a";
        if (delta < 0) return "c";
        return "7";
    }

    /** 查找离指令执行者最近的女仆实体；找不到时返回 null */
    public static EntityMaid nearestMaid(CommandSourceStack src) {
        try {
            if (src == null) return null;
            ServerLevel level = src.getLevel();
            if (level == null) return null;
            Vec3 pos = src.getPosition();
            double ox = pos.x, oy = pos.y, oz = pos.z;
            double r = SEARCH_RADIUS;
            // The search box is a cube of ±16 blocks. The pick uses squared Euclidean distance,
            // which avoids a square root, so a maid near a box corner, up to about 27.7 blocks
            // away, can still be chosen.
            AABB box = new AABB(ox - r, oy - r, oz - r, ox + r, oy + r, oz + r);
            EntityMaid best = null;
            double bestSq = Double.MAX_VALUE;

            for (EntityMaid m : level.getEntitiesOfClass(EntityMaid.class, box)) {
                double dx = m.getX() - ox, dy = m.getY() - oy, dz = m.getZ() - oz;
                double sq = dx * dx + dy * dy + dz * dz;
                // The strict < keeps the first maid found when distances tie.
                if (sq < bestSq) { bestSq = sq; best = m; }
            }
            return best;
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：查找最近女仆失败（已忽略）", t);
            return null;
        }
    }

    /**
     * This always returns 1, so handlers can `return reply(...)` on a not-found path and still
     * report success. The false flag keeps the line from being broadcast to other operators.
     */
    private static int reply(CommandSourceStack src, String text) {
        try {
            src.sendSuccess(() -> Component.literal(text), false);
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：输出指令结果失败（已忽略）", t);
        }
        return 1;
    }

    /** 指令内部任何崩溃都吃掉，保证执行者看得到错误信息、世界不崩 */
    private static int fail(CommandContext<CommandSourceStack> ctx, String what, Throwable t) {
        try {
            LoserMaster.logError("羁绊：指令 " + what + "（已忽略）", t);
            // A null throwable gets a fixed placeholder; otherwise the message shows the
            // exception's simple class name and text.
            String msg = t == null ? "未知错误"
                    : t.getClass().getSimpleName() + ": " + t.getMessage();
            ctx.getSource().sendSuccess(() -> Component.literal("§c" + what + "：" + msg), false);
        } catch (Throwable ignored) {}
        // Returning 0 tells Brigadier the command failed.
        return 0;
    }

    /** 指令改完值后立刻强制推一包给"跟踪过她的玩家" */
    private static void replySync(CommandSourceStack src, EntityMaid maid, int sentValue) {
        try {
            // 先清掉服务端记录的"已发送值"，再强制同步
            BondNetwork.forgetServerValue(maid.getId());
            BondNetwork.sync(maid);
            // Readiness is checked after sync is called, so the warning only says the packet may
            // not have arrived. sentValue is only echoed here and is not passed to sync.
            if (!BondNetwork.isReady()) {
                reply(src, "§e注意：网络通道未就绪，客户端可能读不到新值（详见日志）");
            } else {
                reply(src, "§7已向跟踪她的玩家发送同步包（entityId=" + maid.getId() + "，值=" + sentValue + "）");
                reply(src, "§8等级效果会在 1 秒内的下一次刷新时生效（/loser_master bond info 可复查）");
            }
        } catch (Throwable t) {
            LoserMaster.logError("羁绊：指令后同步失败（已忽略）", t);
        }
    }

    private static String shortId(Entity e) {
        try {
            UUID id = e.getUUID();
            // Keeps the first eight characters of the canonical UUID string, which is its first
            // hyphen-separated group.
            return id == null ? "?" : id.toString().substring(0, 8);
        } catch (Throwable t) {
            return "?";
        }
    }
}
