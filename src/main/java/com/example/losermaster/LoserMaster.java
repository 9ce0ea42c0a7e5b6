/*
 * Serves as the mod's entry point: the loader constructs it with the mod event bus and container.
 * It loads config first, then attaches deferred registers and payload registration to the mod bus.
 * Next it registers game-bus listeners and handler instances, and finally sets up the optional
 * config screen and Jade integration. The static log helpers are used by the handlers: info output
 * is gated by LoserMasterConfig.showLogs, while errors are always written.
 */
package com.example.losermaster;

import com.example.losermaster.bond.BondAttachment;
import com.example.losermaster.bond.BondDebugCommand;
import com.example.losermaster.bond.BondJadeHandler;
import com.example.losermaster.bond.BondNetwork;
import com.example.losermaster.bond.BondSourceKillHandler;
import com.example.losermaster.bond.CotBedHandler;
import com.example.losermaster.bond.GiftCounterAttachment;
import com.example.losermaster.bond.LevelBonusHandler;
import com.example.losermaster.client.ClothConfigScreen;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * 《更废物的狗修金》模组主类（Minecraft 1.21.1 + NeoForge）。
 *
 * <p>负责加载配置、注册物品/创造栏/战利品条件/附件类型、网络载荷、调试命令，
 * 以及在 NeoForge 事件总线上注册各事件处理器。</p>
 */
@Mod(LoserMaster.MOD_ID)
public final class LoserMaster {

    public static final String MOD_ID = "loser_master";

    public static final String LOG_PREFIX = "[更废物的狗修金] ";

    private static final Logger LOGGER = LogUtils.getLogger();

    public LoserMaster(IEventBus modEventBus, ModContainer modContainer) {
        // Must run first, because registerConfigScreen, registerJadeIfPresent and every log call
        // below read LoserMasterConfig values.
        LoserMasterConfig.load();

        // Deferred registers attach to the mod bus so their entries are created during the
        // registry phase.
        ModItems.ITEMS.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
        ModLootConditions.LOOT_CONDITIONS.register(modEventBus);
        BondAttachment.TYPES.register(modEventBus);
        GiftCounterAttachment.TYPES.register(modEventBus);

        // 1) 网络载荷注册
        modEventBus.addListener(BondNetwork::registerPayloads);
        // 2) 实体进/出世界、开始追踪实体时的同步
        NeoForge.EVENT_BUS.addListener(BondNetwork::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(BondNetwork::onEntityLeaveLevel);
        NeoForge.EVENT_BUS.addListener(BondNetwork::onStartTracking);
        // 3) 调试命令
        NeoForge.EVENT_BUS.addListener(LoserMaster::onRegisterCommands);

        // 4) 各子系统自身 @SubscribeEvent
        NeoForge.EVENT_BUS.register(new LevelBonusHandler());
        // Registering an instance subscribes its non-static @SubscribeEvent methods, such as
        // onEntityJoin and onLivingDrops.
        NeoForge.EVENT_BUS.register(new MaidInteractionHandler());
        NeoForge.EVENT_BUS.register(new GiftBoxHandler());
        NeoForge.EVENT_BUS.register(new FairyDropHandler());
        NeoForge.EVENT_BUS.register(new BondSourceKillHandler());
        NeoForge.EVENT_BUS.register(new CotBedHandler());

        registerConfigScreen(modContainer);
        registerJadeIfPresent();

        log("初始化完成（1.21.1 / NeoForge）");
    }

    /**
     * 仅在能加载到 Jade API 时注册羁绊显示行；未装 Jade 时跳过，注册失败只记录错误。
     */
    private static void registerJadeIfPresent() {
        try {
            // Probes for the class without initializing it. BondJadeHandler is constructed only
            // after the probe succeeds, and a failed probe just logs and returns.
            Class.forName("snownee.jade.api.ITooltip", false, LoserMaster.class.getClassLoader());
        } catch (Throwable t) {
            log("未检测到 Jade，跳过羁绊显示行注册");
            return;
        }
        try {
            NeoForge.EVENT_BUS.register(new BondJadeHandler());
            log("已注册 Jade 羁绊显示行");
        } catch (Throwable t) {
            logError("注册 Jade 羁绊显示行失败（已忽略，仅少一行显示）", t);
        }
    }

    private static void registerConfigScreen(ModContainer modContainer) {
        // The config screen exists only on the client, so dedicated servers return immediately.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            Class.forName("me.shedaniel.clothconfig2.api.ConfigBuilder", false,
                    LoserMaster.class.getClassLoader());
        } catch (Throwable e) {
            log("未检测到 Cloth Config，跳过图形化配置界面注册");
            return;
        }
        try {
            modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (mc, parent) -> ClothConfigScreen.create(parent));
            log("已注册 Cloth Config 图形化配置界面");
        } catch (Throwable t) {
            logError("注册图形化配置界面失败（已忽略，仍可直接改 config 文件）", t);
        }
    }

    /** 注册 /loser_master 调试命令。 */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registered for each RegisterCommandsEvent, so the command is re-added whenever the
        // dispatcher is rebuilt.
        BondDebugCommand.register(event.getDispatcher());
        log("调试指令已注册：/loser_master bond get|set|add|info");
    }

    public static void log(String msg) {
        // When showLogs is off, info messages are dropped entirely; logError ignores this flag.
        if (!LoserMasterConfig.showLogs) return;
        LOGGER.info(LOG_PREFIX + msg);
    }

    public static void logError(String msg, Throwable t) {
        // A null throwable logs only the message, without a stack trace.
        if (t == null) {
            LOGGER.error(LOG_PREFIX + msg);
        } else {
            LOGGER.error(LOG_PREFIX + msg, t);
        }
    }

}
