/*
 * Tests that when an owner lies down at night, nearby resting maids of that owner take the nearest
 * free beds, and checks what wakes them again. Each test lays a stone room with beds around the
 * player's own bed and spawns maids through TestHost. It then starts the player's sleep and
 * advances the server with TestHost.tick. The first test checks which bed each maid gets, who is
 * left out, the pay on waking and the advancement. The second checks that a broken bed, daybreak
 * and a server stop each end a maid's sleep.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import com.example.losermaster.bond.BondAttachment;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

class CoSleepTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;

    /** Jumps the clock forward to the given time of the next day. */
    private static void jumpTo(long dayTime) {
        long t = LEVEL.getGameTime();
        // Rounds down to the start of the current 24000-tick day, then adds one day and the
        // offset: from game time 30500 with dayTime 13000 this sets 24000 + 24000 + 13000 = 61000.
        LEVEL.setGameTime(t - t % 24000 + 24000 + dayTime);
    }

    /** A stone floor under a row of spots, returning the player's bed head at the middle. */
    private static BlockPos room(double x) {
        BlockPos own = new BlockPos((int) x, 64, 0);
        // The floor is one block below y 64 and spans x-6..x+6 and z-3..z+3, so every bed the
        // tests place, at x offsets -3 to +4 with feet at z+1, has ground.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -3; dz <= 3; dz++) LEVEL.setBlock(own.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
        }
        bed(own, false);
        return own;
    }

    private static void bed(BlockPos head, boolean occupied) {
        // Beds face north with the foot one block south of the head; both halves get the same
        // occupied flag, and flag 3 updates neighbours and clients.
        BlockState s = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH)
                .setValue(BedBlock.OCCUPIED, occupied);
        LEVEL.setBlock(head, s.setValue(BedBlock.PART, BedPart.HEAD), 3);
        LEVEL.setBlock(head.relative(Direction.SOUTH), s.setValue(BedBlock.PART, BedPart.FOOT), 3);
    }

    private static boolean occupied(BlockPos pos) {
        return LEVEL.getBlockState(pos).getValue(BedBlock.OCCUPIED);
    }

    @Test
    void fullNightPutsRestingMaidsInNearestFreeBedsAndPaysOnWaking() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        jumpTo(13000);
        BlockPos own = room(x);
        BlockPos near = own.offset(2, 0, 0), far = own.offset(-3, 0, 0);
        // Of the free beds in reach, x+2 is nearer than x-3, so the test expects the first maid in
        // the nearer one; the bed at x+1 is already taken.
        bed(own.offset(1, 0, 0), true);
        bed(far, false);
        bed(near, false);
        bed(own.offset(4, 0, 0), false); // out of reach
        // The home-mode and sitting maids are expected to stay awake, as is the third ordinary
        // maid, since only two free beds are in reach.
        EntityMaid home = TestHost.maid(p, 1);
        home.setHomeModeEnable(true);
        EntityMaid sitting = TestHost.maid(p, 1);
        sitting.setInSittingPose(true);
        EntityMaid first = TestHost.maid(p, 1), second = TestHost.maid(p, 1), third = TestHost.maid(p, 1);
        first.setFavorability(384);
        p.startSleeping(own);
        TestHost.tick(10);
        assertEquals(Optional.of(near), first.getSleepingPos());
        assertEquals(Optional.of(far), second.getSleepingPos());
        assertFalse(third.isSleeping() || home.isSleeping() || sitting.isSleeping());
        // Both halves of the claimed bed must read as occupied.
        assertTrue(occupied(near) && occupied(near.relative(Direction.SOUTH)));
        assertEquals(2, TestHost.lines(p).size());

        TestHost.tick(100);
        p.stopSleeping();
        TestHost.tick(1);
        // The first maid already had 384 favorability, so her 10 points go to the bond; the second
        // had none, so hers raise favorability and leave the bond at 0.
        assertEquals(10, BondAttachment.getPointsSafe(first));
        assertEquals(10, second.getFavorability());
        assertEquals(0, BondAttachment.getPointsSafe(second));
        assertEquals(4, TestHost.lines(p).size());
        assertTrue(p.getAdvancements().getOrStartProgress(TestHost.SERVER.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("loser_master", "co_sleep"))).isDone());
        assertFalse(first.isSleeping() || second.isSleeping() || occupied(near));
        assertEquals(64.0, first.getY()); // off the bed onto the floor
    }

    @Test
    void brokenBedDayAndServerStopWakeTheMaids() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        jumpTo(13000);
        BlockPos own = room(x);
        BlockPos left = own.offset(-2, 0, 0), right = own.offset(2, 0, 0);
        bed(left, false);
        bed(right, false);
        EntityMaid a = TestHost.maid(p, 1), b = TestHost.maid(p, 1);
        p.startSleeping(own);
        TestHost.tick(10);
        assertTrue(a.isSleeping() && b.isSleeping());

        // Removing one bed wakes only the maid in it, on the next tick.
        LEVEL.setBlock(a.getSleepingPos().orElseThrow(), Blocks.AIR.defaultBlockState(), 3);
        TestHost.tick(1);
        assertFalse(a.isSleeping());
        assertTrue(b.isSleeping());

        // waking early keeps her in bed while it is night; the day wakes her
        p.stopSleeping();
        TestHost.tick(1);
        assertTrue(b.isSleeping());
        BlockPos bBed = b.getSleepingPos().orElseThrow();
        // Morning of the next day ends her sleep and frees her bed.
        jumpTo(1000);
        TestHost.tick(1);
        assertFalse(b.isSleeping());
        assertFalse(occupied(bBed));

        jumpTo(13000);
        p.startSleeping(own);
        TestHost.tick(10);
        assertTrue(a.isSleeping());
        BlockPos aBed = a.getSleepingPos().orElseThrow();
        // The stopping event is posted directly with no tick after it, so the wake-up and bed
        // release must happen at once.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(TestHost.SERVER));
        assertFalse(a.isSleeping() || occupied(aBed));
        p.stopSleeping();
    }
}
