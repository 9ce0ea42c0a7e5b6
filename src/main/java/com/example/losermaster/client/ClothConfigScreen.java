/*
 * Builds the in-game settings screen for the mod's options with Cloth Config. create sets up one
 * builder and passes it, with a shared entry builder, to four category methods in a fixed order.
 * Each entry starts from the current static field in LoserMasterConfig and, on save, writes its
 * value back through LoserMasterConfig.trySet under a dotted key. The saving runnable set on the
 * builder calls LoserMasterConfig.save. In the first category, one-element holder arrays let a
 * toggle's save consumer reach two entries built after it and enable or disable them.
 */
package com.example.losermaster.client;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Has only static members, so every call to create reads the current config values afresh.
 */
public final class ClothConfigScreen {

    /**
     * The private constructor stops the class from being instantiated.
     */
    private ClothConfigScreen() {}

    /**
     * Returns a new screen on each call, and parent is the screen it goes back to. Values are read
     * from LoserMasterConfig at this moment, so changes made elsewhere while the screen is open
     * are not shown until it is built again.
     */
    public static Screen create(Screen parent) {
        ConfigBuilder builder = ConfigBuilder.create()
                .setTitle(Component.literal("车万女仆：更废物的狗修金"))
                .setParentScreen(parent)
                .setSavingRunnable(LoserMasterConfig::save);

        // These two calls affect only how the category list is laid out, not which values are
        // saved.
        builder.setGlobalized(true);
        builder.setGlobalizedExpanded(false);

        // This one entry builder is the factory for every slider, toggle and field in the four
        // category methods.
        ConfigEntryBuilder entry = builder.entryBuilder();

        // The call order fixes the order of the tabs.
        buildLoveEchoCategory(builder, entry);
        buildSpringCategory(builder, entry);
        buildBondCategory(builder, entry);
        buildCommonCategory(builder, entry);

        LoserMaster.log("已构建 Cloth Config 配置界面。");
        // Nothing is written to the config until the user saves this screen and the save consumers
        // run.
        return builder.build();
    }

    /**
     * Covers the altar summon bonus, the particle count and the fairy drop group, in which two
     * entries depend on a master toggle.
     */
    private static void buildLoveEchoCategory(ConfigBuilder builder, ConfigEntryBuilder entry) {
        ConfigCategory category = builder.getOrCreateCategory(Component.literal("爱的回响"));

        // The slider keeps the chance a whole percent in 0..100 before trySet receives it, and 20
        // is the value that reset restores.
        category.addEntry(entry.startIntSlider(
                        Component.literal("祭坛召唤附赠概率 (%)"),
                        LoserMasterConfig.summonChance, 0, 100)
                .setDefaultValue(20)
                .setTooltip(Component.literal("祭坛召唤女仆时，附赠「爱的回响」的概率，0 ~ 100"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("echoOfLove.summonChance", v))
                .build());

        // The minimum is 1, so this screen can never save a particle count of zero.
        category.addEntry(entry.startIntSlider(
                        Component.literal("爱心粒子数量"),
                        LoserMasterConfig.particleCount, 1, 200)
                .setDefaultValue(15)
                .setTooltip(Component.literal("右击女仆成功时，只为触发者显示的爱心粒子数量"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("echoOfLove.rightClickParticleCount", v))
                .build());

        // Holders so the toggle's save consumer can reach entries that are created after it.
        final AbstractConfigListEntry<?>[] echoRef = new AbstractConfigListEntry<?>[1];
        final AbstractConfigListEntry<?>[] charmRef = new AbstractConfigListEntry<?>[1];

        // After the screen is built, only this toggle's save consumer changes whether the two
        // dependent entries are editable.
        category.addEntry(entry.startBooleanToggle(
                        Component.literal("女仆妖精掉落「爱的回响」"), LoserMasterConfig.fairyEchoEnabled)
                .setDefaultValue(true)
                .setTooltip(Component.literal("关闭后：掉落概率强制为 0，下面的概率与魂符选项一并失效"))
                .setSaveConsumer(v -> {
                    // The new value is stored first, and then the dependent entries are locked or
                    // unlocked to match it.
                    LoserMasterConfig.trySet("echoOfLove.fairyEchoEnabled", v);
                    // Editability changes only when the consumer runs at save. Flipping the toggle
                    // without saving leaves the dependent entries as they were. The null checks
                    // keep the consumer from throwing if it runs before the holders are filled.
                    if (echoRef[0] != null) echoRef[0].setEditable(v);
                    if (charmRef[0] != null) charmRef[0].setEditable(v);
                })
                .build());

        // Slider position 0 stands for the default of 2 permille (0.2%); other positions are whole percents.
        int initialShownPercent = LoserMasterConfig.fairyEchoPermille == 2
                ? 0
                : Math.max(1, Math.min(100, LoserMasterConfig.fairyEchoPermille / 10));

        // Maps stored permille to a slider position and back. On load, 2 shows as 0 and 50 shows
        // as 5. A value of 5 divides to 0 and is raised to 1, and 1500 divides to 150 and is
        // capped at 100. On save, position 0 writes 2 and position 5 writes 50. A stored value
        // such as 15 shows as 1 and becomes 10 if saved. The default of 0 therefore means 2
        // permille.
        echoRef[0] = entry.startIntSlider(Component.literal("掉落概率 (%)"), initialShownPercent, 0, 100)
                .setDefaultValue(0)
                .setTooltip(Component.literal("最左端 = 0.2%（默认），向右为 1% ~ 100%"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet(
                        "echoOfLove.fairyEchoPermille", v <= 0 ? 2 : v * 10))
                .build()
                .setTextGetter(v -> Component.literal(v <= 0 ? "0.2 （默认）" : v.toString()));
        // The text getter is set on the built entry, so position 0 shows its own label instead of
        // the number. Initial editability follows the stored toggle value, which matches what the
        // toggle's consumer applies on save.
        echoRef[0].setEditable(LoserMasterConfig.fairyEchoEnabled);
        category.addEntry(echoRef[0]);

        // This entry is built into its holder before it is added, as the slider is, so the
        // toggle's consumer can reach it.
        charmRef[0] = entry.startBooleanToggle(
                        Component.literal("妖精额外掉落魂符"), LoserMasterConfig.fairyDropExtraCharm)
                .setDefaultValue(false)
                .setTooltip(Component.literal("女仆妖精掉落「爱的回响」时，是否额外掉落一个魂符（内含未激活的女仆）"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("echoOfLove.fairyDropExtraCharm", v))
                .build();
        // When the drop is off in config, this entry starts locked, the same state the toggle's
        // consumer sets on save.
        charmRef[0].setEditable(LoserMasterConfig.fairyEchoEnabled);
        category.addEntry(charmRef[0]);
    }

    /**
     * Values are saved in the units the labels give: seconds for the three durations, minutes for
     * the cooldown and blocks for the teleport distances.
     */
    private static void buildSpringCategory(ConfigBuilder builder, ConfigEntryBuilder entry) {
        ConfigCategory category = builder.getOrCreateCategory(Component.literal("春风祝颂你的旅途"));

        // The three duration sliders share the range 1..300, so a duration of zero cannot be
        // picked here.
        category.addEntry(entry.startIntSlider(
                        Component.literal("抗性提升时长 (秒)"), LoserMasterConfig.resistanceSeconds, 1, 300)
                .setDefaultValue(45)
                .setTooltip(Component.literal("触发后抗性提升 II 的持续时间"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("springBlessing.resistanceDuration", v))
                .build());

        category.addEntry(entry.startIntSlider(
                        Component.literal("生命恢复时长 (秒)"), LoserMasterConfig.regenerationSeconds, 1, 300)
                .setDefaultValue(15)
                .setTooltip(Component.literal("触发后生命恢复 I 的持续时间"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("springBlessing.regenerationDuration", v))
                .build());

        category.addEntry(entry.startIntSlider(
                        Component.literal("力量时长 (秒)"), LoserMasterConfig.strengthSeconds, 1, 300)
                .setDefaultValue(30)
                .setTooltip(Component.literal("触发后力量 III 的持续时间"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("springBlessing.strengthDuration", v))
                .build());

        // A numeric field bounded to 0..100000 by setMin and setMax. Unlike the duration sliders,
        // it allows 0.
        category.addEntry(entry.startIntField(
                        Component.literal("饰品冷却 (分钟)"), LoserMasterConfig.cooldownMinutes)
                .setDefaultValue(24)
                .setMin(0).setMax(100000)
                .setTooltip(Component.literal("触发一次的冷却时间，写在物品自己的 NBT 里"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("springBlessing.cooldownMinutes", v))
                .build());

        // The lower teleport bound tops out at 32 and the upper bound at 64.
        category.addEntry(entry.startIntSlider(
                        Component.literal("传送距离下限 (格)"), LoserMasterConfig.teleportMin, 1, 32)
                .setDefaultValue(5)
                .setTooltip(Component.literal("朝主人方向寻找安全落点的最小距离"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("springBlessing.teleportMin", v))
                .build());

        category.addEntry(entry.startIntSlider(
                        Component.literal("传送距离上限 (格)"), LoserMasterConfig.teleportMax, 1, 64)
                .setDefaultValue(10)
                .setTooltip(Component.literal("朝主人方向寻找安全落点的最大距离"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("springBlessing.teleportMax", v))
                .build());
    }

    /**
     * Bond settings for companionship, shared kills, regeneration, absorption, name display and
     * gifts, each saved under a key that starts with bond.
     */
    private static void buildBondCategory(ConfigBuilder builder, ConfigEntryBuilder entry) {
        ConfigCategory category = builder.getOrCreateCategory(Component.literal("羁绊"));

        category.addEntry(entry.startIntSlider(
                        Component.literal("陪伴：判定半径 (格)"), LoserMasterConfig.bondCompanyRadius, 1, 32)
                .setDefaultValue(5)
                .setTooltip(Component.literal("主人需在女仆多少格内才算「陪着」"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.companyRadius", v))
                .build());

        // The minimum is 10, so the fastest rate this slider can set is one point every 10
        // seconds.
        category.addEntry(entry.startIntSlider(
                        Component.literal("陪伴：每点所需秒数"), LoserMasterConfig.bondCompanySeconds, 10, 600)
                .setDefaultValue(60)
                .setTooltip(Component.literal("范围内只有她时，每多少秒 +1；有 2 只及以上时为 1.5 倍"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.companySeconds", v))
                .build());

        // The daily caps here and below use fields bounded to 0..100000, and the tooltip marks 0
        // as turning the source off.
        category.addEntry(entry.startIntField(
                        Component.literal("陪伴：每日上限"), LoserMasterConfig.bondCompanyDailyCap)
                .setDefaultValue(20)
                .setMin(0).setMax(100000)
                .setTooltip(Component.literal("每只女仆每游戏日从陪伴获得的羁绊上限，0 = 关闭"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.companyDailyCap", v))
                .build());

        // The kill-sharing radius allows up to 64 blocks, twice the company radius limit of 32.
        category.addEntry(entry.startIntSlider(
                        Component.literal("并肩：主人击杀判定半径 (格)"), LoserMasterConfig.bondKillRadius, 1, 64)
                .setDefaultValue(10)
                .setTooltip(Component.literal("纯主人击杀时，女仆需在主人多少格内才分到羁绊"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.killRadius", v))
                .build());

        category.addEntry(entry.startIntField(
                        Component.literal("并肩：普通怪每日上限"), LoserMasterConfig.bondKillDailyCap)
                .setDefaultValue(20)
                .setMin(0).setMax(100000)
                .setTooltip(Component.literal("每游戏日从普通怪获得的羁绊上限（大型敌人不受此限）"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.killDailyCap", v))
                .build());

        // The max-health threshold runs from 20 to 1000. With the default of 100, an enemy with
        // exactly 100 max health already counts as big.
        category.addEntry(entry.startIntSlider(
                        Component.literal("并肩：大型敌人血量阈值"), LoserMasterConfig.bondBigEnemyHp, 20, 1000)
                .setDefaultValue(100)
                .setTooltip(Component.literal("最大生命 ≥ 该值的敌人算大型敌人（+1 / 十滴血，无每日上限）"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.bigEnemyHp", v))
                .build());

        // Allows 0, unlike the duration sliders, so the out-of-combat window can be empty.
        category.addEntry(entry.startIntSlider(
                        Component.literal("生命恢复：脱战窗口 (秒)"), LoserMasterConfig.bondRegenOutOfCombatSeconds, 0, 120)
                .setDefaultValue(10)
                .setTooltip(Component.literal("羁绊二级：多少秒内未受伤也未攻击才算脱战；脱战后每 5 秒回 2 点"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.regenOutOfCombatSeconds", v))
                .build());

        // The absorption cap and the cooldown threshold below are separate sliders, each 0..100.
        // Their defaults of 10 and 5 put the threshold at half the cap.
        category.addEntry(entry.startIntSlider(
                        Component.literal("伤害吸收：上限 (点)"), LoserMasterConfig.bondAbsorbMax, 0, 100)
                .setDefaultValue(10)
                .setTooltip(Component.literal("羁绊四级：额外吸收值上限，0 = 关闭该层"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.absorbMax", v))
                .build());

        category.addEntry(entry.startIntSlider(
                        Component.literal("伤害吸收：进入冷却的剩余阈值"), LoserMasterConfig.bondAbsorbCooldownAt, 0, 100)
                .setDefaultValue(5)
                .setTooltip(Component.literal("剩余吸收值 ≤ 该值时进入冷却（默认 5，即消耗到一半）"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.absorbCooldownAt", v))
                .build());

        // The cooldown is in minutes, again bounded to 0..100000.
        category.addEntry(entry.startIntField(
                        Component.literal("伤害吸收：冷却 (分钟)"), LoserMasterConfig.bondAbsorbCooldownMinutes)
                .setDefaultValue(15)
                .setMin(0).setMax(100000)
                .setTooltip(Component.literal("冷却期间剩余值仍可吸收，只是不回补；冷却结束一次性回满"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.absorbCooldownMinutes", v))
                .build());

        category.addEntry(entry.startBooleanToggle(
                        Component.literal("显示羁绊（Jade）"), LoserMasterConfig.bondShowJade)
                .setDefaultValue(true)
                .setTooltip(Component.literal("是否在 Jade 信息里追加「羁绊：xxx（x / y）」那一行"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.showJade", v))
                .build());

        // A 0..1 slider works as a two-way switch: 0 and 1 are the only values it can save.
        category.addEntry(entry.startIntSlider(
                        Component.literal("女仆名字显示模式（0=真名，1=自定义）"), LoserMasterConfig.maidNameMode, 0, 1)
                .setDefaultValue(1)
                .setTooltip(Component.literal("台词里的 %s 用什么替换：0 = 女仆真名，1 = 下面的自定义名。共掷台词与羁绊升级文案共用这一项"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.maidNameMode", v))
                .build());

        // A free text field, so any string entered, including an empty one, goes to trySet
        // unchanged.
        category.addEntry(entry.startStrField(
                        Component.literal("自定义女仆名"), LoserMasterConfig.maidNameCustom)
                .setDefaultValue("酒狐")
                .setTooltip(Component.literal("显示模式 = 1 时生效，默认「酒狐」"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.maidNameCustom", v))
                .build());

        // By default each maid accepts one gift per game day.
        category.addEntry(entry.startIntField(
                        Component.literal("赠礼：每日接受上限"), LoserMasterConfig.bondGiftDailyCap)
                .setDefaultValue(1)
                .setMin(0).setMax(100000)
                .setTooltip(Component.literal("每只女仆每游戏日最多接受多少个礼物；超过后直接拒绝（礼物不消耗）。0 = 关闭赠礼收益"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("bond.giftDailyCap", v))
                .build());
    }

    /**
     * General options, saved under keys that start with common.
     */
    private static void buildCommonCategory(ConfigBuilder builder, ConfigEntryBuilder entry) {
        ConfigCategory category = builder.getOrCreateCategory(Component.literal("通用"));

        // The reward radius runs from 1 to 128 blocks, with 16 as the default.
        category.addEntry(entry.startIntSlider(
                        Component.literal("附赠判定半径 (格)"), LoserMasterConfig.rewardRadius, 1, 128)
                .setDefaultValue(16)
                .setTooltip(Component.literal("祭坛附赠时，玩家需要距离触发点多近"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("common.rewardRadius", v))
                .build());

        // This toggle is saved under common.showLogs and defaults to on.
        category.addEntry(entry.startBooleanToggle(
                        Component.literal("输出诊断日志"), LoserMasterConfig.showLogs)
                .setDefaultValue(true)
                .setTooltip(Component.literal("是否在日志中输出 [更废物的狗修金] 开头的诊断信息"))
                .setSaveConsumer(v -> LoserMasterConfig.trySet("common.showLogs", v))
                .build());
    }
}
