/*
 * Runs the loser_master bond commands as a real player through the server's command dispatcher and
 * checks the maid's favorability, bond points and chat replies. The first test walks set, get, add
 * and info against the nearest maid. The second checks operator permission, argument bounds and
 * the reply when no maid is near.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.example.losermaster.bond.BondAttachment;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

class CommandTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;

    private static List<String> run(ServerPlayer player, String command) throws CommandSyntaxException {
        // Counting messages first lets run return only the lines this command produced, not
        // earlier ones sent to the same player.
        int before = player.receivedMessages().size();
        TestHost.SERVER.getCommands().getDispatcher().execute(command, player.createCommandSourceStack());
        List<String> all = TestHost.lines(player);
        return all.subList(before, all.size());
    }

    @Test
    void bondCommandsSetAddAndReportTheNearestMaid() throws CommandSyntaxException {
        ServerPlayer op = TestHost.player(TestHost.spot());
        // Operator status is required; without it the dispatcher rejects the command with a syntax
        // exception, as the second test shows.
        TestHost.SERVER.getPlayerList().op(op.getUUID());
        EntityMaid maid = TestHost.maid(op, 3);

        List<String> set = run(op, "loser_master bond set 150");
        // Setting the bond also raises favorability to its 384 maximum.
        assertEquals(384, maid.getFavorability());
        assertEquals(150, BondAttachment.getPointsSafe(maid));
        assertTrue(set.contains("§7羁绊值: §f0 → §a150  §7等级 一级"), set.toString());

        assertTrue(run(op, "loser_master bond get").contains("§7下一级门槛: §f300  §7（还差 150）"));
        assertTrue(run(op, "loser_master bond add 0").contains("§e数值为 0，没有产生任何变化"));

        // A negative amount drains the bond first, then favorability; the rest is wasted.
        List<String> drained = run(op, "loser_master bond add -600");
        // The 600 removes the 150 bond points, then the 384 favorability; the last 600 - 534 = 66
        // points are reported as wasted.
        assertEquals(0, BondAttachment.getPointsSafe(maid));
        assertEquals(0, maid.getFavorability());
        assertTrue(drained.contains("§e注意：好感度与羁绊值都已见底，66 点无处可扣，已作废"), drained.toString());

        // A positive amount fills favorability to 384 first; only the rest goes to the bond.
        run(op, "loser_master bond add 400");
        // Of 400 added to 0 favorability, 384 fill it and the remaining 16 reach the bond.
        assertEquals(384, maid.getFavorability());
        assertEquals(16, BondAttachment.getPointsSafe(maid));
        assertTrue(run(op, "loser_master bond info").contains("§7与主人距离: §f3.00 格  §a（在光环内）"));
    }

    @Test
    void commandChecksPermissionBoundsAndAMaidNearby() throws CommandSyntaxException {
        ServerPlayer player = TestHost.player(TestHost.spot());
        EntityMaid maid = TestHost.maid(player, 3);
        assertThrows(CommandSyntaxException.class, () -> run(player, "loser_master bond get"));

        TestHost.SERVER.getPlayerList().op(player.getUUID());
        // set accepts 0 to 1000000, so 1000001 and -1 fail to parse, as does an add of -1000001.
        assertThrows(CommandSyntaxException.class, () -> run(player, "loser_master bond set 1000001"));
        assertThrows(CommandSyntaxException.class, () -> run(player, "loser_master bond set -1"));
        assertThrows(CommandSyntaxException.class, () -> run(player, "loser_master bond add -1000001"));
        run(player, "loser_master bond set 1000000");
        assertEquals(1000000, BondAttachment.getPointsSafe(maid));

        maid.discard();
        // With the only maid gone the command replies with one line instead of throwing.
        assertEquals(List.of("§c附近没有女仆"), run(player, "loser_master bond add 5"));
    }
}
