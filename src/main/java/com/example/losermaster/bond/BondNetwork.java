/*
 * Carries each maid's bond points, extra-health amount and cooldown end from server to client in
 * one BondSyncPayload. On the server, sync compares the values with the last ones sent and sends
 * them to players tracking the maid only when something changed. onStartTracking sends
 * unconditionally to a player who starts tracking, and the join/leave handlers clear dedup entries
 * so that the next sync resends. On the client, handleClient stores the values in two id-keyed
 * maps, which getClientBond and getClientAbsorb read. Those entries are dropped when the entity
 * joins or leaves the client level. registerPayloads must run during payload registration before
 * any packet can be sent.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 羁绊网络同步：服务端 → 客户端推送女仆的当前羁绊点数与额外血量状态。
 *
 * 设计要点：
 *   - 客户端 cache 用实体 id（int）做 key，实体加载 / 卸载时移除
 *   - 服务端发包做去重：同一实体同一数值只发一次
 *   - 所有方法 try/catch 兜底，出错只记日志
 */
public final class BondNetwork {

    /**
     * Only static members are used; the class has no instances.
     */
    private BondNetwork() {}

    /**
     * The version string is passed to the payload registrar for this channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The id loser_master:bond_sync identifies this payload type on both sides and must match
     * between them.
     */
    public static final CustomPacketPayload.Type<BondSyncPayload> BOND_SYNC_TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "loser_master", "bond_sync"));

    /** 服务端 → 客户端：某女仆的当前羁绊点数 + 额外血量状态。 */
    public record BondSyncPayload(int entityId, int bondPoints, int absorb, long cooldownEnd)
            implements CustomPacketPayload {

        /**
         * The field order here is the wire order: three var-ints and then a var-long, decoded back
         * through the canonical constructor. Reordering the fields changes the packet format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BondSyncPayload> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, BondSyncPayload::entityId,
                        ByteBufCodecs.VAR_INT, BondSyncPayload::bondPoints,
                        ByteBufCodecs.VAR_INT, BondSyncPayload::absorb,
                        ByteBufCodecs.VAR_LONG, BondSyncPayload::cooldownEnd,
                        BondSyncPayload::new);

        /**
         * Returning BOND_SYNC_TYPE ties each payload instance to the registration below, and
         * therefore to handleClient.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return BOND_SYNC_TYPE;
        }
    }

    /** 额外血量状态条目 */
    public record AbsorbState(int absorb, long cooldownEnd) {}

    // ---------- 服务端去重表 ----------
    private static final Map<Integer, Integer> LAST_SENT = new HashMap<>();
    /**
     * Together with LAST_SENT, this holds the last values sent per entity id. AbsorbState is a
     * record, so equality compares both absorb and cooldownEnd.
     */
    private static final Map<Integer, AbsorbState> LAST_ABSORB = new HashMap<>();

    // ---------- 客户端 cache ----------
    private static final Map<Integer, Integer> CLIENT_CACHE = new HashMap<>();
    /**
     * These client tables are written only inside work enqueued by handleClient, and cleared by
     * the client-side branches of the join/leave handlers and by clearClientCache.
     */
    private static final Map<Integer, AbsorbState> CLIENT_ABSORB = new HashMap<>();
    /**
     * The flag is volatile so that a read on another thread sees it once registerPayloads has set
     * it.
     */
    private static volatile boolean ready = false;

    public static boolean isReady() { return ready; }

    // ---------- 注册网络通道 ----------
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The payload is registered for the server-to-client direction only, and decoded payloads
        // are passed to handleClient.
        event.registrar(PROTOCOL_VERSION)
                .playToClient(BOND_SYNC_TYPE, BondSyncPayload.STREAM_CODEC, BondNetwork::handleClient);
        ready = true;
        LoserMaster.log("\u7f81\u7eca\u540c\u6b65\u5305\u5df2\u6ce8\u518c\uff081\uff09");
    }

    // ---------- 返回 cache 大小 ----------
    public static int clientCacheSize() {
        // Returns the number of entity ids that have a cached client bond value.
        return CLIENT_CACHE.size();
    }

    public static int serverTrackedCount() {
        // Returns the number of entity ids with a recorded last-sent bond value.
        return LAST_SENT.size();
    }

    // ---------- 客户端处理 ----------
    private static void handleClient(BondSyncPayload payload, IPayloadContext ctx) {
        // enqueueWork runs the map writes as a task on the main game thread. The plain HashMaps
        // are then written from that thread only.
        ctx.enqueueWork(() -> {
            try {
                CLIENT_CACHE.put(payload.entityId(), payload.bondPoints());
                // Each packet overwrites both entries, so the cache always holds the most recent
                // packet for the id.
                CLIENT_ABSORB.put(payload.entityId(), new AbsorbState(payload.absorb(), payload.cooldownEnd()));
            } catch (Throwable t) {
                LoserMaster.logError("\u7f81\u7eca\u540c\u6b65\u5305\u5904\u7406\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
            }
        });
    }

    // ---------- 服务端：立即同步一只女仆（根据当前 points 自动查 absorb 状态） ----------
    public static void sync(EntityMaid maid) {
        if (maid == null) return;
        try {
            // When the maid has no attachment, absorb and cooldown are sent as 0.
            int bond = BondAttachment.getPointsSafe(maid);
            BondAttachment.Bond b = BondAttachment.get(maid);
            int absorb = b == null ? 0 : b.getAbsorb();
            long cooldownEnd = b == null ? 0 : b.getAbsorbCooldownEnd();
            sync(maid, bond, absorb, cooldownEnd);
        } catch (Throwable t) {
            LoserMaster.logError("\u7f81\u7eca\u540c\u6b65\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }

    /**
     * The values are compared with the last ones sent for this entity id. The first call for an id
     * always sends, because lastBond is still null.
     */
    public static void sync(EntityMaid maid, int bond, int absorb, long cooldownEnd) {
        if (maid == null) return;
        try {
            int id = maid.getId();
            Integer lastBond = LAST_SENT.get(id);
            AbsorbState lastAbs = LAST_ABSORB.get(id);
            AbsorbState newAbs = new AbsorbState(absorb, cooldownEnd);
            // A send is skipped only when both the bond and the absorb state equal the last ones
            // sent. For example, calling sync(maid, 5, 0, 0) twice sends once.
            if (lastBond != null && lastBond == bond && newAbs.equals(lastAbs)) return;
            LAST_SENT.put(id, bond);
            LAST_ABSORB.put(id, newAbs);
            // The packet reaches every player tracking the maid.
            PacketDistributor.sendToPlayersTrackingEntity(maid, new BondSyncPayload(id, bond, absorb, cooldownEnd));
        } catch (Throwable t) {
            LoserMaster.logError("\u7f81\u7eca\u540c\u6b65\u53d1\u5305\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }

    // ---------- 服务端：单发包给某玩家 ----------
    public static void sendTo(ServerPlayer player, int entityId, int bond) {
        try {
            // absorb and cooldown are sent as 0, so the receiver's absorb entry is overwritten
            // with zeros, which absorbText treats as nothing to show. The dedup tables are not
            // updated here.
            PacketDistributor.sendToPlayer(player, new BondSyncPayload(entityId, bond, 0, 0));
        } catch (Throwable t) {
            LoserMaster.logError("\u7f81\u7eca\u5355\u53d1\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }

    // ---------- 服务端：遗忘去重记录 ----------
    public static void forgetServerValue(int entityId) {
        // After this call, the next sync for the id sends whatever the values are.
        LAST_SENT.remove(entityId);
        LAST_ABSORB.remove(entityId);
    }

    // ---------- 客户端：取羁绊 ----------
    public static int getClientBond(int entityId) {
        Integer v = CLIENT_CACHE.get(entityId);
        // An id with no received packet reads as 0 bond points.
        return v == null ? 0 : v;
    }

    public static int getClientBond(Entity entity) {
        // A null entity reads as 0.
        return entity == null ? 0 : getClientBond(entity.getId());
    }

    /** 客户端读女仆额外血量状态（同步包携带）。 */
    public static AbsorbState getClientAbsorb(int entityId) {
        // Returns null until a packet for the id arrives.
        return CLIENT_ABSORB.get(entityId);
    }

    /**
     * Only the client tables are cleared; the server dedup tables keep their entries.
     */
    public static void clearClientCache() {
        CLIENT_CACHE.clear();
        CLIENT_ABSORB.clear();
    }

    // ---------- 事件监听 ----------

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        try {
            Entity entity = event.getEntity();
            if (entity == null) return;

            // An entity id may be reused for a new entity, so stale values for the id are dropped
            // until the server pushes fresh ones.
            if (event.getLevel().isClientSide()) {
                // 客户端：进世界清掉旧 cache，等服务端推包覆盖
                CLIENT_CACHE.remove(entity.getId());
                CLIENT_ABSORB.remove(entity.getId());
                return;
            }

            // 服务端：女仆加载进世界且已有非零羁绊时，清掉去重记录，让下一次 sync 重发
            if (entity instanceof EntityMaid maid) {
                // Only maids with positive bond points have their dedup entries cleared; a maid
                // with 0 points keeps any entries recorded earlier.
                int bond = BondAttachment.getPointsSafe(maid);
                if (bond > 0) {
                    forgetServerValue(maid.getId());
                }
            }
        } catch (Throwable t) {
            LoserMaster.logError("\u7f81\u7eca\uff1a\u5b9e\u4f53\u5165\u4e16\u754c\u5904\u7406\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        try {
            if (!(event.getTarget() instanceof EntityMaid maid)) return;
            // Only server players get the packet; any other tracking entity is ignored.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // 补发当前羁绊（含额外血量状态）给进入追踪范围的玩家
            BondAttachment.Bond b = BondAttachment.get(maid);
            int absorb = b == null ? 0 : b.getAbsorb();
            long cooldownEnd = b == null ? 0 : b.getAbsorbCooldownEnd();
            // This sends directly to the one player, bypassing the dedup tables and leaving them
            // unchanged.
            PacketDistributor.sendToPlayer(player, new BondSyncPayload(
                    maid.getId(), BondAttachment.getPointsSafe(maid), absorb, cooldownEnd));
        } catch (Throwable t) {
            LoserMaster.logError("\u7f81\u7eca\uff1a\u8865\u53d1\u7ed9\u5f00\u59cb\u8ddf\u8e2a\u7684\u73a9\u5bb6\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }

    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        try {
            Entity entity = event.getEntity();
            if (entity == null) return;
            int id = entity.getId();
            // Each side clears only its own tables, so each table is touched by one thread.
            if (event.getLevel().isClientSide()) {
                CLIENT_CACHE.remove(id);
                CLIENT_ABSORB.remove(id);
            } else {
                // This clears the server dedup entries, so if the same id is seen again, sync will
                // send.
                forgetServerValue(id);
            }
        } catch (Throwable t) {
            LoserMaster.logError("\u7f81\u7eca\uff1a\u5b9e\u4f53\u79bb\u4e16\u754c\u5904\u7406\u5931\u8d25\uff08\u5df2\u5ffd\u7565\uff09", t);
        }
    }
}
