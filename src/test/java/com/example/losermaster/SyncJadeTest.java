/*
 * Checks how bond points reach clients and how they show in the maid's Jade tooltip, against the
 * shared server in TestHost. Each test places a player, and a maid two blocks from that player, at
 * a fresh spot, then sets bond points and runs server ticks until a bond sweep has run. The
 * payloads helper reads back what the server sent a player, and the jade helper collects the
 * tooltip lines that event handlers add.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.example.losermaster.bond.BondAttachment;
import com.example.losermaster.bond.BondNetwork;
import com.github.tartaricacid.touhoulittlemaid.api.event.AddJadeInfoEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import org.junit.jupiter.api.Test;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

class SyncJadeTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;

    /**
     * The packet log is read in full each time, so sizes are running totals since the player
     * joined, not counts for one step.
     */
    private static List<BondNetwork.BondSyncPayload> payloads(ServerPlayer player) {
        return player.connection.sentPackets().stream()
                .filter(p -> p instanceof ClientboundCustomPayloadPacket c
                        && c.payload() instanceof BondNetwork.BondSyncPayload)
                .map(p -> (BondNetwork.BondSyncPayload) ((ClientboundCustomPayloadPacket) p).payload()).toList();
    }

    private static List<String> jade(EntityMaid maid) {
        List<Component> lines = new ArrayList<>();
        // The method reference acts as the tooltip, so each line a handler adds is collected in
        // the order it was added.
        NeoForge.EVENT_BUS.post(new AddJadeInfoEvent(maid, lines::add));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void bondChangesReachTrackingPlayersOnceAndAreResentOnStartTracking() {
        double x = TestHost.spot();
        ServerPlayer near = TestHost.player(x);
        // Five hundred blocks away, this player is expected to be out of tracking range, so no
        // sweep should reach him.
        ServerPlayer far = TestHost.player(x + 500);
        EntityMaid maid = TestHost.maid(near, 2);
        BondAttachment.setPointsSafe(maid, 42);
        TestHost.tickPastSweep();
        TestHost.tickPastSweep();

        // Two sweeps with the same value send one payload.
        assertEquals(1, payloads(near).size());
        assertEquals(new BondNetwork.BondSyncPayload(maid.getId(), 42, 0, 0), payloads(near).get(0));
        // The client-side bond matches the value in the payload that was sent.
        assertEquals(42, BondNetwork.getClientBond(maid));
        assertTrue(payloads(far).isEmpty());

        // A changed value makes the next sweep send again, so the running total rises to two.
        BondAttachment.setPointsSafe(maid, 43);
        TestHost.tickPastSweep();
        assertEquals(2, payloads(near).size());

        // Starting to track sends the current value at once, without waiting for a sweep. The far
        // player had received nothing before, so his list holds exactly this one payload.
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(far, maid));
        assertEquals(List.of(new BondNetwork.BondSyncPayload(maid.getId(), 43, 0, 0)), payloads(far));
    }

    @Test
    void jadeShowsBondAbsorbAndResistanceLinesUnlessTurnedOff() {
        ServerPlayer owner = TestHost.player(TestHost.spot());
        EntityMaid maid = TestHost.maid(owner, 2);
        BondAttachment.setPointsSafe(maid, 150);
        // Favorability is still 0 here, and despite 150 bond points no lines appear.
        assertEquals(List.of(), jade(maid));

        // Favorability goes to its top value, and the bond and resistance lines now appear.
        maid.getFavorabilityManager().max();
        assertEquals(List.of("羁绊：一级（150 / 300）", "抗性提升 I（光环内）"), jade(maid));

        BondAttachment.setPointsSafe(maid, 1200);
        // The sweep must run before Jade is read, so that the extra health and the resistance
        // effect are in place.
        TestHost.tickPastSweep();
        List<String> top = jade(maid);
        assertEquals("羁绊：四级（1200）", top.get(0));
        assertEquals("额外血量：10 / 10", top.get(1));
        // The remaining time changes with ticks, so only the untranslated effect key and the
        // opening text are checked.
        assertTrue(top.get(2).startsWith("effect.minecraft.resistance（剩余 "), top.toString());

        // The config field is static and shared by all tests, so it is set back in finally even if
        // the assertion fails.
        LoserMasterConfig.bondShowJade = false;
        try {
            assertEquals(List.of(), jade(maid));
        } finally {
            LoserMasterConfig.bondShowJade = true;
        }
    }
}
