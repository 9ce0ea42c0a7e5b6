/*
 * Runs the bond system end to end on the shared TestHost world. Each test places a player and
 * maids, drives bond points, damage and favorability, and ticks so the periodic sweep runs. It
 * then checks attributes, effects, the absorb pool, bond points and the owner's chat lines. All
 * tests share one LEVEL whose game time dayStartAfter moves forward. Tests that change
 * LoserMasterConfig statics put the old values back in finally blocks, because those fields are
 * global.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.example.host.ExampleHost;
import com.example.losermaster.bond.BondAttachment;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import org.junit.jupiter.api.Test;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

class BondTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;
    /** A second dimension of the same world. */
    private static final ServerLevel OTHER = TestHost.SERVER.createLevel(1L);
    /**
     * One damage type with an empty tag set backs every DamageSource built here, so the tests vary
     * only the attacker and the direct entity.
     */
    private static final Holder<DamageType> GENERIC = Holder.direct(new DamageType("generic", Set.of()));

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("loser_master", path);
    }

    private static DamageSource by(Entity attacker) {
        // The attacker is both the causing and the direct entity, the plain melee case.
        return new DamageSource(GENERIC, attacker);
    }

    /** An arrow hit credited only through the arrow's owner. */
    private static DamageSource arrowOf(Entity shooter) {
        Projectile arrow = new Projectile(EntityType.ARROW, LEVEL);
        arrow.setOwner(shooter);
        return new DamageSource(GENERIC, arrow, null);
    }

    private static <T extends LivingEntity> T spawn(T mob, ServerPlayer near, float maxHealth) {
        // Raising the base max health before setHealth lets the mob start full at values above the
        // default, such as 91 or 100; it is then placed 4 blocks along x from the player.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
        mob.setHealth(maxHealth);
        mob.setPos(near.getX() + 4, near.getY(), near.getZ());
        LEVEL.addFreshEntity(mob);
        return mob;
    }

    private static Monster zombie(ServerPlayer near, float maxHealth) {
        return spawn(new Monster(EntityType.ZOMBIE, LEVEL), near, maxHealth);
    }

    private static EntityMaid fondMaid(ServerPlayer owner, double dx) {
        EntityMaid maid = TestHost.maid(owner, dx);
        // Full favorability is what sets these maids apart from plain TestHost.maid ones: bond
        // from company, kills and favorability gains is asserted on them, and the cool maid in the
        // favorability test stays at 0.
        maid.getFavorabilityManager().max();
        return maid;
    }

    private static int bond(EntityMaid maid) {
        return BondAttachment.getPointsSafe(maid);
    }

    private static int pool(EntityMaid maid) {
        return BondAttachment.get(maid).getAbsorb();
    }

    private static void setPointsAndSweep(EntityMaid maid, int points) {
        // The sweep after setting points is what applies or removes the level bonuses, so the
        // asserts that follow see the new level.
        BondAttachment.setPointsSafe(maid, points);
        TestHost.tickPastSweep();
    }

    /** Takes the entity to the same spot of the other level, as a dimension change does; the clocks agree. */
    private static void moveTo(Entity entity, ServerLevel to) {
        OTHER.setGameTime(LEVEL.getGameTime());
        ((ServerLevel) entity.level()).removeEntity(entity);
        entity.teleportTo(to, entity.getX(), entity.getY(), entity.getZ(), Set.of(), 0, 0);
        to.addFreshEntity(entity);
    }

    /** Jumps to the first day start after the given game time (day time 0 keeps other tests' maids at work). */
    private static void dayStartAfter(long gameTime) {
        // Integer division floors to the current day, so 30500 gives 48000 and exactly 24000 also
        // gives 48000; the result is always strictly later.
        LEVEL.setGameTime((gameTime / 24000 + 1) * 24000);
    }

    @Test
    void bondLevelsApplyTheirBonusesAndTellTheOwner() {
        dayStartAfter(LEVEL.getGameTime());
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        EntityMaid maid = TestHost.maid(p, 2);
        TestHost.tickPastSweep();
        // At level 0 both the maid and the owner get luck 2.0, with no resistance and no chat line
        // yet.
        assertEquals(2.0, maid.getAttribute(Attributes.LUCK).getValue());
        assertEquals(2.0, p.getAttribute(Attributes.LUCK).getValue());
        assertNull(p.getEffect(MobEffects.DAMAGE_RESISTANCE));
        assertTrue(TestHost.lines(p).isEmpty());

        // 100 points reach level 1: the owner's luck falls back to 0.0, both get resistance with
        // amplifier 0, and the owner has received two chat lines.
        setPointsAndSweep(maid, 100);
        assertEquals(0.0, p.getAttribute(Attributes.LUCK).getValue());
        assertEquals(0, maid.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        assertEquals(0, p.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        assertEquals(2, TestHost.lines(p).size());

        // Level 2 heals 2 every 100 ticks once 10 s have passed since the last fight.
        setPointsAndSweep(maid, 300);
        // Health goes 20 − 6 = 14; at 180 ticks the 200-tick quiet time has not passed, and by 300
        // ticks one heal of 2 has landed, giving 16.
        maid.hurt(by(p), 6);
        TestHost.tick(180);
        assertEquals(14f, maid.getHealth());
        TestHost.tick(120);
        assertEquals(16f, maid.getHealth());

        setPointsAndSweep(maid, 600);
        // Level 3 sets knockback resistance to 1.0, while the bond_max advancement, looked up by
        // its loser_master id, is still open.
        assertEquals(1.0, maid.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getValue());
        var bondMax = TestHost.SERVER.getAdvancements().get(id("bond_max"));
        assertFalse(p.getAdvancements().getOrStartProgress(bondMax).isDone());

        setPointsAndSweep(maid, 1000);
        // At level 4 attack speed reads 4.8, against the 4.0 seen after the drop below; the pool
        // fills to the default bondAbsorbMax of 10, and bond_max is granted.
        assertEquals(4.8, maid.getAttribute(Attributes.ATTACK_SPEED).getValue(), 1e-9);
        assertEquals(10, pool(maid));
        assertTrue(p.getAdvancements().getOrStartProgress(bondMax).isDone());
        // Chat lines are counted from the start of the test, so eight is the total over all the
        // level-ups here, and the last one names level 4.
        assertEquals(8, TestHost.lines(p).size());
        assertTrue(TestHost.lines(p).get(7).contains("四级"));

        // Out of the 10-block range the shared resistance leaves both.
        maid.setPos(x + 12, p.getY(), p.getZ());
        TestHost.tickPastSweep();
        // At 12 blocks the maid is beyond the shared range, and the next sweep takes resistance
        // from both.
        assertNull(maid.getEffect(MobEffects.DAMAGE_RESISTANCE));
        assertNull(p.getEffect(MobEffects.DAMAGE_RESISTANCE));

        // A drop strips the higher levels' bonuses without a message.
        setPointsAndSweep(maid, 0);
        // Back at 0 points, knockback resistance, attack speed and the pool return to their base
        // values, and the line count stays at eight.
        assertEquals(0.0, maid.getAttribute(Attributes.KNOCKBACK_RESISTANCE).getValue());
        assertEquals(4.0, maid.getAttribute(Attributes.ATTACK_SPEED).getValue(), 1e-9);
        assertEquals(0, pool(maid));
        assertEquals(8, TestHost.lines(p).size());
    }

    @Test
    void absorbPoolTakesRoundedUpDamageCoolsDownAtTheThresholdAndRefills() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        EntityMaid maid = TestHost.maid(p, 2);
        setPointsAndSweep(maid, 1000);

        // 0.5 damage is rounded up to 1, so the pool goes from 10 to 9 and no cooldown starts.
        maid.hurt(by(p), 0.5f);
        assertEquals(9, pool(maid));
        assertEquals(0L, BondAttachment.get(maid).getAbsorbCooldownEnd());
        // 3.2 rounds up to 4, which leaves 5, equal to bondAbsorbCooldownAt; the cooldown end is
        // set to now + 15 × 1200 ticks, and health stays 20 because the pool took all of the
        // damage.
        maid.hurt(by(p), 3.2f);
        assertEquals(5, pool(maid));
        long cooldownEnd = BondAttachment.get(maid).getAbsorbCooldownEnd();
        assertEquals(LEVEL.getGameTime() + 15 * 1200, cooldownEnd);
        assertEquals(20f, maid.getHealth());
        // Only what the pool cannot hold goes through.
        maid.hurt(by(p), 7);
        assertEquals(0, pool(maid));
        // The 5 left in the pool take part of the 7, and the other 2 bring health from 20 to 18.
        assertEquals(18f, maid.getHealth());

        // A sweep still inside the cooldown leaves the empty pool at 0.
        TestHost.tickPastSweep();
        assertEquals(0, pool(maid));
        // After the jump to the first day start past the cooldown end, the next sweep refills the
        // pool to 10 and clears the cooldown end to 0.
        dayStartAfter(cooldownEnd);
        TestHost.tickPastSweep();
        assertEquals(10, pool(maid));
        assertEquals(0L, BondAttachment.get(maid).getAbsorbCooldownEnd());
    }

    @Test
    void aMaidThatLeftAndCameBackGetsHerLevelFourBonusesRebuilt() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        EntityMaid maid = TestHost.maid(p, 2);
        setPointsAndSweep(maid, 1000);
        int lines = TestHost.lines(p).size();
        // An unload loses the transient modifier; the pool was partly used.
        maid.getAttribute(Attributes.ATTACK_SPEED).removeModifier(id("bond_attack_speed"));
        // 3 damage takes the pool from 10 to 7, so the refill after rejoining can be seen.
        maid.hurt(by(p), 3);
        assertEquals(7, pool(maid));

        // Posting leave and then join directly plays an unload and a reload; the next sweep
        // restores attack speed 4.8 and refills the pool to 10 without sending the owner a new
        // line.
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(maid, LEVEL));
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(maid, LEVEL));
        TestHost.tickPastSweep();
        assertEquals(4.8, maid.getAttribute(Attributes.ATTACK_SPEED).getValue(), 1e-9);
        assertEquals(10, pool(maid));
        assertEquals(lines, TestHost.lines(p).size());
    }

    @Test
    void companyNearTheOwnerGrowsTheBondSlowerWithSeveralMaidsUpToTheDailyCap() {
        int seconds = LoserMasterConfig.bondCompanySeconds;
        int cap = LoserMasterConfig.bondCompanyDailyCap;
        // One second per point and a cap of 5 keep the test short; the old values go back in
        // finally because every test shares these fields.
        LoserMasterConfig.bondCompanySeconds = 1;
        LoserMasterConfig.bondCompanyDailyCap = 5;
        try {
            dayStartAfter(LEVEL.getGameTime());
            ServerPlayer alone = TestHost.player(TestHost.spot());
            EntityMaid single = fondMaid(alone, 2);
            EntityMaid far = fondMaid(alone, 8);
            ServerPlayer busy = TestHost.player(TestHost.spot());
            EntityMaid first = fondMaid(busy, 2);
            EntityMaid second = fondMaid(busy, 3);
            // The first sweep only starts the clock; then 7 sweeps of 20 ticks each.
            TestHost.tickPastSweep();
            TestHost.tick(140);
            // single is alone with her owner: 7 seconds earn 7 points, cut to the daily cap of 5.
            assertEquals(5, bond(single));
            // far, 8 blocks away, is outside the default company radius of 5, so she earns nothing
            // and does not count as a second maid, since single's 5 would be 4 if slowed.
            assertEquals(0, bond(far));
            // 1500 permille: each second needs 1.5 s, so 7 s give 4 points.
            assertEquals(4, bond(first));
            assertEquals(4, bond(second));
        } finally {
            LoserMasterConfig.bondCompanySeconds = seconds;
            LoserMasterConfig.bondCompanyDailyCap = cap;
        }
    }

    @Test
    void bigEnemiesPayEveryMaidThatHitAndNormalKillsStopAtTheDailyCap() {
        int cap = LoserMasterConfig.bondKillDailyCap;
        LoserMasterConfig.bondKillDailyCap = 1;
        try {
            ServerPlayer p = TestHost.player(TestHost.spot());
            EntityMaid m1 = fondMaid(p, 2);
            EntityMaid m2 = fondMaid(p, 3);
            zombie(p, 20).hurt(by(m1), 20);
            zombie(p, 20).hurt(by(m1), 20);
            // Two normal kills by m1 pay 1, not 2, under a cap of 1.
            assertEquals(1, bond(m1));

            // 91 rounds up to 100, a big enemy worth 10 to each maid, beyond the cap.
            Monster big = zombie(p, 91);
            big.hurt(by(m1), 30);
            big.hurt(arrowOf(m2), 30);
            big.hurt(by(p), 40);
            // Each maid that hit the big enemy gets 10, m2 through her arrow's owner, even though
            // the owner's 40 landed the kill and m1 had reached the normal-kill cap.
            assertEquals(11, bond(m1));
            assertEquals(10, bond(m2));

            // 90 stays below the threshold: a normal kill worth 1.
            zombie(p, 90).hurt(by(m2), 90);
            // m2's earlier 10 came from the big enemy, so under the cap of 1 this normal kill
            // still pays her 1.
            assertEquals(11, bond(m2));
        } finally {
            LoserMasterConfig.bondKillDailyCap = cap;
        }
    }

    @Test
    void normalKillsPayOnlyTheTopDamageMaidsTiesIncluded() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        EntityMaid m1 = fondMaid(p, 2);
        EntityMaid m2 = fondMaid(p, 3);
        Monster tie = zombie(p, 40);
        tie.hurt(by(m1), 20);
        tie.hurt(by(m2), 20);
        // An even 20 / 20 split pays both maids.
        assertEquals(1, bond(m1));
        assertEquals(1, bond(m2));

        // The owner's finishing blow is the biggest hit; of the maids, m2 hit hardest.
        Monster zombie = zombie(p, 40);
        zombie.hurt(by(m1), 5);
        zombie.hurt(by(m2), 10);
        zombie.hurt(by(p), 25);
        // m1 stays at 1 and m2 rises to 2, so the top-damage rule is judged among the maids even
        // when the owner dealt more.
        assertEquals(1, bond(m1));
        assertEquals(2, bond(m2));
    }

    @Test
    void aPlayersLoneKillPaysHisMaidsWithinTheKillRadius() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        EntityMaid near = fondMaid(p, 2);
        EntityMaid edge = fondMaid(p, 10);
        EntityMaid outside = fondMaid(p, 11);
        zombie(p, 20).hurt(by(p), 20);
        zombie(p, 100).hurt(arrowOf(p), 100);
        // The owner's melee kill pays 1 and his arrow kill of a 100-health zombie pays 10, so near
        // and edge, at exactly 10 blocks, each get 11, which puts the radius limit inside; outside
        // at 11 gets 0.
        assertEquals(11, bond(near));
        assertEquals(11, bond(edge));
        assertEquals(0, bond(outside));

        // A monster that dies with no player behind the blow pays the owner who hit it.
        Monster burning = zombie(p, 20);
        burning.hurt(by(p), 5);
        burning.hurt(new DamageSource(GENERIC, null), 15);
        // The owner's 5-point hit earns the kill credit when the finishing source has no attacker,
        // so near goes from 11 to 12.
        assertEquals(12, bond(near));

        // Animals are no bond targets.
        spawn(new Animal(EntityType.COW, LEVEL), p, 10).hurt(by(p), 10);
        assertEquals(12, bond(near));
    }

    @Test
    void favorabilitySourcesTurnIntoBondOnlyAtFullFavorabilityAfterTheBaseline() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        EntityMaid fond = fondMaid(p, 2);
        EntityMaid cool = TestHost.maid(p, 3);
        // Fired before her first sample: part of the baseline.
        fond.getFavorabilityManager().apply("GomokuWin", 0, 100);
        TestHost.tickPastSweep();
        // The gain from before her first sample is taken into the starting value, so no bond is
        // paid for it.
        assertEquals(0, bond(fond));

        fond.getFavorabilityManager().apply("CChessWin", 0, 100);
        cool.getFavorabilityManager().apply("CChessWin", 0, 100);
        TestHost.tickPastSweep();
        // The same kind of gain after sampling pays fond 4, while cool, not at full favorability,
        // gets nothing.
        assertEquals(4, bond(fond));
        assertEquals(0, bond(cool));
    }

    @Test
    void maidsInASecondLevelAreSweptAndSampledToo() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        TestHost.maid(p, 2);
        // The player moves to OTHER with his first maid left in LEVEL, and a second maid is
        // created beside him in OTHER.
        moveTo(p, OTHER);
        EntityMaid maid = ExampleHost.addMaid(OTHER, p, p.getX() + 2, p.getY(), p.getZ());
        maid.getFavorabilityManager().max();
        TestHost.tickPastSweep();
        // Luck 2.0 is the level-0 bonus, so the maid in OTHER was swept.
        assertEquals(2.0, maid.getAttribute(Attributes.LUCK).getValue());

        maid.getFavorabilityManager().apply("CChessWin", 0, 100);
        TestHost.tickPastSweep();
        // A favorability gain after her first sample pays 4, as it does in LEVEL.
        assertEquals(4, bond(maid));
    }

    @Test
    void anOwnerAwayOrInAnotherLevelIsNotWithHisMaidsAndOnlyTheSharedResistanceIsEverTaken() {
        int seconds = LoserMasterConfig.bondCompanySeconds;
        LoserMasterConfig.bondCompanySeconds = 5;
        try {
            double x = TestHost.spot();
            // potion lives 500 blocks away with a resistance effect of his own and a maid only in
            // OTHER, so any resistance he keeps comes from the potion.
            ServerPlayer potion = TestHost.player(x + 500);
            potion.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 0));
            ExampleHost.addMaid(OTHER, potion, x + 500, 64, 0);
            ServerPlayer p = TestHost.player(x);
            EntityMaid fond = fondMaid(p, 2);
            EntityMaid guard = TestHost.maid(p, 3);
            // guard reaches level 1 at 100 points without full favorability, while fond stays at 0
            // points.
            BondAttachment.setPointsSafe(guard, 100);
            TestHost.tickPastSweep();
            assertEquals(2.0, p.getAttribute(Attributes.LUCK).getValue());
            assertEquals(0, guard.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
            // potion's own effect survives the sweep, because only the resistance the bond grants
            // is ever taken away.
            assertEquals(0, potion.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());

            // Company counts only time together: with two maids a point takes 150 ticks.
            p.setPos(x + 20, 64, 0);
            TestHost.tick(200);
            p.setPos(x, 64, 0);
            TestHost.tick(180);
            // 200 ticks spent 20 blocks away add nothing, and 180 ticks together give one 150-tick
            // point, not the two that 380 ticks would give if time apart counted.
            assertEquals(1, bond(fond));

            // The same coordinates in another level are not near.
            moveTo(p, OTHER);
            TestHost.tick(200);
            // In OTHER the owner loses luck 2.0 and guard loses her shared resistance, while
            // fond's bond stays at 1 after 200 ticks.
            assertEquals(0.0, p.getAttribute(Attributes.LUCK).getValue());
            assertNull(guard.getEffect(MobEffects.DAMAGE_RESISTANCE));
            assertEquals(1, bond(fond));

            moveTo(p, LEVEL);
            TestHost.tick(180);
            // Back in LEVEL, 180 more ticks give fond her second point, and the shared resistance
            // returns to the owner.
            assertEquals(2, bond(fond));
            assertEquals(0, p.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        } finally {
            LoserMasterConfig.bondCompanySeconds = seconds;
        }
    }
}
