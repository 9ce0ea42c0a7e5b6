/*
 * Handles sneaking right-clicks on a maid with the love-echo item or a gift. It cancels the
 * interaction, keeps the maid standing for a short window, and then either fills her favorability
 * (with hearts and a sound sent to the player) or passes the gift to BondSourceGift.deliver. Two
 * event paths, the generic entity interaction and the maid mod's own interaction event, feed the
 * same two handlers. A per-player game-time record, shared by echo and gift handling, turns a
 * second call within 2 ticks into a no-op. scheduleAntiSit fills the anti-sit table and the server
 * tick drains it, one step per tick. Every entry point catches Throwable and only logs it.
 */
package com.example.losermaster;

import com.example.losermaster.bond.BondSourceGift;
import com.example.losermaster.item.EchoOfLoveItem;
import com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MaidInteractionHandler {

    /**
     * Favorability at or above this counts as full, and a full maid never consumes an echo.
     */
    private static final int MAX_FAVORABILITY = 384;

    private static final String MSG_SUCCESS = "再次见面时，心跳比我先认出你";

    /**
     * One line is picked at random when the maid's favorability is already full.
     */
    private static final String[] MSG_ALREADY_MAX = {
            "无需证明，你们的情谊早已不必言明，永生永世，沧海桑田",
            "不必多言——你早就是我旅途的一部分了"
    };

    /**
     * 判断持握物是否为反坐下触发物品：「爱的回响」或任意礼物。
     * 英灵祝福/盒子不参与。
     */
    private static boolean isAntiSitItem(ItemStack stack) {
        // A null or empty hand never triggers, so interactions with an empty hand fall through
        // untouched.
        if (stack == null || stack.isEmpty()) return false;
        if (stack.is(ModItems.ECHO_OF_LOVE.get())) return true;
        return BondSourceGift.isGift(stack);
    }

    /**
     * 反坐下"记账"：登记该女仆并立即纠正一次坐姿，
     * 之后由 tickAntiSit 在若干 tick 内持续纠正。
     */
    private static void scheduleAntiSit(EntityMaid maid) {
    // Putting the entry again resets its counter to ANTI_SIT_TICKS rather than adding to it, so
    // repeated clicks never stretch the window beyond one full length.
    try {
        // 只在服务端登记：登记表由服务端 tick 遍历
        if (maid.level().isClientSide()) return;
        // 登记该女仆，后续每 tick 将其纠正为站立姿态。
        ANTI_SIT_TICKS_LEFT.put(maid.getUUID(), ANTI_SIT_TICKS);
        // 立即纠正一次，后续 ANTI_SIT_TICKS 个 tick 持续纠正
        fixMaidSitting(maid);
    } catch (Throwable t) {
        LoserMaster.logError("登记反坐下失败（已忽略）", t);
    }
    }

    /** 纠正坐姿为站立：只取消坐下，从不把坐下当目标姿态。 */
    private static void fixMaidSitting(EntityMaid maid) {
    try {
        // The flag only decides whether a log line is written; both checks below run either way.
        boolean fixed = false;
        // 取消坐下姿态与坐下指令
        if (maid.isInSittingPose() || maid.isOrderedToSit()) {
            maid.setInSittingPose(false);
            maid.setOrderedToSit(false);
            fixed = true;
        }
        // 同时清掉 SITTING 姿态
        if (maid.getPose() == Pose.SITTING) {
            maid.setPose(Pose.STANDING);
            fixed = true;
        }
        if (fixed) LoserMaster.log("已纠正女仆坐姿（本模组物品交互优先）");
    } catch (Throwable t) {
        LoserMaster.logError("纠正坐姿失败（已忽略）", t);
    }
    }

    /**
     * 反坐下登记表（uuid -> 剩余纠正 tick 数）。
     * ServerTickEvent 每 tick 递减并将登记女仆纠正为站立，直到剩余为 0。
     */
    private static final Map<UUID, Integer> ANTI_SIT_TICKS_LEFT = new HashMap<>();
    /**
     * With 20, the entry is corrected once at registration and then on ticks 1 to 19. Tick 20
     * computes 0 and removes it without correcting.
     */
    private static final int ANTI_SIT_TICKS = 20; // 约 1 秒的持续纠正窗口

    /**
     * 每个服务端 tick 调用：在所有维度中查找已登记的女仆并纠正坐姿。
     */
    public static void tickAntiSit() {
    if (ANTI_SIT_TICKS_LEFT.isEmpty()) return;
    try {
        MinecraftServer server =
            ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // The levels are gathered once per tick, so every entry searches all dimensions.
        List<ServerLevel> levels = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) levels.add(level);

        Iterator<Map.Entry<UUID, Integer>> it = ANTI_SIT_TICKS_LEFT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            int left = entry.getValue() - 1;
            // Removal goes through the iterator so the loop can keep walking the map.
            if (left <= 0) { it.remove(); continue; }
            entry.setValue(left);
            for (ServerLevel level : levels) {
                // A maid not loaded in any level is skipped, but her count still drops and the
                // entry expires.
                Entity e = level.getEntity(entry.getKey());
                if (e instanceof EntityMaid maid) {
                    fixMaidSitting(maid);
                }
            }
        }
    } catch (Throwable t) {
        LoserMaster.logError("持续纠正坐姿出错（已忽略）", t);
    }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs in the Post phase, once per server tick.
        tickAntiSit();
    }

    /**
     * Highest priority plus receiveCanceled lets this run ahead of other listeners, and still run
     * when one has already canceled the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
    try {
        if (event.getTarget() == null) return;
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (!isAntiSitItem(stack)) return;

        // A null player counts as not sneaking, so nothing is handled for it.
        boolean sneaking = player != null && player.isShiftKeyDown();
        LoserMaster.log("[诊断] EntityInteract 命中：物品=" + stack.getItem() + " 潜行=" + sneaking
                + " 女仆坐姿前=" + maid.isInSittingPose() + " 姿势=" + maid.getPose());

        // 潜行右键：登记反坐下纠正并取消整个交互事件，然后处理回响或礼物。
        if (sneaking) {
            scheduleAntiSit(maid);
            // Canceling keeps the click from reaching the maid's own right-click handling. Each
            // handler below checks its own item type and returns early for anything else.
            event.setCanceled(true);
            LoserMaster.log("[诊断] EntityInteract 已取消（阻止本体坐下）");
            handleEchoIfMatching(maid, player, stack);
            handleGiftIfMatching(maid, player, stack);
        }
    } catch (Throwable t) {
        LoserMaster.logError("EntityInteract 处理出错（已忽略）", t);
    }
    }

    // 防双触发：记录（player -> 上次处理的 gameTime），2 tick 内只处理一次。
    private static final Map<UUID, Long> LAST_ECHO_TICK = new HashMap<>();

    /** 爱的回响：冲满好感 + 爱心粒子/成就音效 + 消耗。被 EntityInteract 与 InteractMaidEvent 复用，tick 级去重防双触发。 */
    private void handleEchoIfMatching(EntityMaid maid, Player player, ItemStack stack) {
    try {
        if (!(stack.getItem() instanceof EchoOfLoveItem)) return;
        // Only the server side changes favorability; on the client this returns before the dedupe
        // record is touched.
        if (!(maid.level() instanceof ServerLevel level)) return;

        long now = maid.level().getGameTime();
        Long last = LAST_ECHO_TICK.get(player.getUUID());
        // Suppose the first call comes at game time 1000 and stores 1000. A call at 1000 or 1001
        // gives a difference of 0 or 1, which is below 2, so it is skipped; a call at 1002 goes
        // ahead. Gifts share this map, so an echo at 1000 also blocks a gift at 1001.
        if (last != null && now - last < 2L) {
            LoserMaster.log("[诊断] 爱的回响：本次交互已处理过，跳过重复执行");
            return;
        }
        // The time is stamped before the full check, so a click on a full maid also blocks repeats
        // within the window.
        LAST_ECHO_TICK.put(player.getUUID(), now);

        FavorabilityManager favorabilityManager = maid.getFavorabilityManager();
        // With the cap at 384, a maid at 384 gets a random message instead, and the stack is left
        // as it is.
        if (maid.getFavorability() >= MAX_FAVORABILITY) {
            player.sendSystemMessage(Component.literal(
                    MSG_ALREADY_MAX[level.getRandom().nextInt(MSG_ALREADY_MAX.length)]));
            LoserMaster.log("爱的回响：目标好感已满，未消耗物品。");
            return;
        }

        favorabilityManager.max();
        // Players with instabuild (creative) keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        sendHeartsTo(player, level, maid);
        playChallengeSoundTo(player, level, maid);
        player.sendSystemMessage(Component.literal(MSG_SUCCESS));
        LoserMaster.log("爱的回响：已将 " + maid.getName().getString() + " 的好感度拉满。");
    } catch (Throwable t) {
        LoserMaster.logError("处理爱的回响（EntityInteract 路径）出错", t);
    }
    }

    // 赠礼：交给 BondSourceGift.deliver 处理，与爱的回响共用 tick 级去重。
    private void handleGiftIfMatching(EntityMaid maid, Player player, ItemStack stack) {
    try {
        if (!BondSourceGift.isGift(stack)) return;
        // As with the echo, the client side returns before the dedupe record is written.
        if (!(maid.level() instanceof ServerLevel)) return;

        // 与爱的回响共用去重记录（2 tick 内只处理一次）
        long now = maid.level().getGameTime();
        Long last = LAST_ECHO_TICK.get(player.getUUID());
        if (last != null && now - last < 2L) {
            LoserMaster.log("[诊断] 赠礼：本次交互已处理过，跳过重复执行");
            return;
        }
        // The stamp goes in before deliver, so a delivery that throws still blocks a retry within
        // 2 ticks.
        LAST_ECHO_TICK.put(player.getUUID(), now);

        LoserMaster.log("[诊断] 赠礼命中：物品=" + stack.getItem() + " 女仆=" + maid.getName().getString());
        // Consuming the gift and any favorability effect are left entirely to deliver.
        BondSourceGift.deliver(maid, player, stack);
    } catch (Throwable t) {
        LoserMaster.logError("处理赠礼（EntityInteract 路径）出错（已忽略）", t);
    }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onInteractMaid(InteractMaidEvent event) {
    try {
        ItemStack stack = event.getStack();
        Player player = event.getPlayer();
        EntityMaid maid = event.getMaid();
        // If any of the three is missing, the event passes through untouched.
        if (stack == null || player == null || maid == null) return;

        // 持握触发物品时，无论事件是否已取消，先登记反坐下纠正。
        if (isAntiSitItem(stack)) {
            scheduleAntiSit(maid);
        }
        // A canceled event gets only the anti-sit registration above, and nothing else.
        if (event.isCanceled()) return;

        // 礼物分支：仅潜行时处理。
        if (BondSourceGift.isGift(stack)) {
            if (!player.isShiftKeyDown()) return;   // 站立右键交给本体处理
            LoserMaster.log("[诊断] InteractMaidEvent 命中：礼物 + 潜行，女仆坐姿="
                    + maid.isInSittingPose() + " 姿势=" + maid.getPose());
            // This registers again after the check above; doing so only resets the counter to its
            // full length.
            event.setCanceled(true);
            scheduleAntiSit(maid);
            // 如果本轮已走 EntityInteract 路径处理过，tick 级去重会跳过。
            handleGiftIfMatching(maid, player, stack);
            return;
        }

        // Items that are neither gifts nor echoes stop here.
        if (!(stack.getItem() instanceof EchoOfLoveItem)) return;

        // 爱的回响同样仅潜行时处理，站立右键不处理。
        if (!player.isShiftKeyDown()) return;

        if (!(maid.level() instanceof ServerLevel)) return;
        LoserMaster.log("[诊断] InteractMaidEvent 命中：爱的回响 + 潜行，女仆坐姿="
                + maid.isInSittingPose() + " 姿势=" + maid.getPose());
        // The event is canceled only for a sneaking echo use on the server side; standing clicks
        // keep their normal handling.
        event.setCanceled(true);
        scheduleAntiSit(maid);
        // 委托给统一的 handleEchoIfMatching（内含 tick 级去重，防与 onEntityInteract 双触发）。
        handleEchoIfMatching(maid, player, stack);
    } catch (Throwable t) {
        LoserMaster.logError("处理爱的回响时出错（已忽略）", t);
    }
    }

    // 粒子 + 音效：仅发给交互的玩家

    private void sendHeartsTo(Player player, ServerLevel level, EntityMaid maid) {
    try {
        // Only a ServerPlayer has a connection to send to; any other Player gets no particles.
        if (!(player instanceof ServerPlayer sp)) return;
        var heart = ParticleTypes.HEART;
        int count = LoserMasterConfig.particleCount;
        for (int i = 0; i < count; i++) {
            // The x and z offsets fall in [-1, 1) and the y offset in [0.5, 1.5). For example,
            // nextDouble 0.75 gives dx = 0.5.
            double dx = (level.getRandom().nextDouble() - 0.5) * 2.0;
            double dz = (level.getRandom().nextDouble() - 0.5) * 2.0;
            double dy = 0.5 + level.getRandom().nextDouble() * 1.0;
            // Each heart is its own packet with zero spread and speed and a count of 1. The
            // configured particleCount sets how many are sent, and zero or less sends none.
            sp.connection.send(new ClientboundLevelParticlesPacket(heart, false,
                    maid.getX() + dx, maid.getY() + dy, maid.getZ() + dz, 0f, 0f, 0f, 0f, 1));
        }
    } catch (Throwable t) {
        LoserMaster.logError("发送爱心粒子失败（已忽略）", t);
    }
    }

    private void playChallengeSoundTo(Player player, ServerLevel level, EntityMaid maid) {
    try {
        if (!(player instanceof ServerPlayer sp)) return;
        // tryParse returns null for a malformed id instead of throwing.
        var id = ResourceLocation.tryParse("minecraft:ui.toast.challenge_complete");
        if (id == null) return;
        var sound = BuiltInRegistries.SOUND_EVENT.get(id);
        if (sound == null) {
            LoserMaster.log("未找到成就音效：" + id);
            return;
        }
        // Holder.direct wraps the looked-up event so it fits the packet. The sound plays at the
        // maid's position with volume and pitch 1, using a seed from the level's random.
        sp.connection.send(new ClientboundSoundPacket(
                Holder.direct(sound), SoundSource.PLAYERS,
                maid.getX(), maid.getY(), maid.getZ(), 1.0f, 1.0f, level.getRandom().nextLong()));
    } catch (Throwable t) {
        LoserMaster.logError("播放成就音效失败（已忽略）", t);
    }
    }
}
