/*
 * Checks the mod's settings through three paths: the Cloth Config screen registered on the mod
 * container, the properties file that LoserMasterConfig reads and writes, and the showLogs switch
 * on LoserMaster's logging. The settings are static fields shared by every test. Each test
 * therefore ends by putting the defaults back and saving them.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ConfigScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

class ConfigTest {

    private static final Path FILE = TestHost.GAME_DIR.resolve("config/loser_master.properties");

    @AfterEach
    void restoreDefaults() {
        LoserMasterConfig.particleCount = 15;
        LoserMasterConfig.fairyEchoPermille = 2;
        LoserMasterConfig.bondShowJade = true;
        LoserMasterConfig.maidNameCustom = "酒狐";
        LoserMasterConfig.bondCompanyRadius = 5;
        LoserMasterConfig.bondCompanyMultiMaidsPermille = 1500;
        LoserMasterConfig.showLogs = true;
        LoserMasterConfig.save();
    }

    @Test
    void screenSavesItsFourCategoriesThroughTheConfigFile() throws Exception {
        // The screen is built with no parent, and its category titles are compared in display
        // order.
        ConfigScreen screen = (ConfigScreen) TestHost.CONTAINER.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow().createScreen(Minecraft.getInstance(), null);
        assertEquals(List.of("爱的回响", "春风祝颂你的旅途", "羁绊", "通用"),
                screen.getCategories().stream().map(c -> c.getCategoryKey().getString()).toList());
        screen.<Integer>getEntry("爱的回响", "爱心粒子数量").setValue(30);
        // The screen shows this chance in percent while the field holds permille, so 5 % is stored
        // as 50.
        screen.<Integer>getEntry("爱的回响", "掉落概率 (%)").setValue(5);
        screen.<Boolean>getEntry("羁绊", "显示羁绊（Jade）").setValue(false);
        screen.<String>getEntry("羁绊", "自定义女仆名").setValue("小狐");
        // save pushes every entry into the static fields and writes the file.
        screen.save();

        assertEquals(30, LoserMasterConfig.particleCount);
        assertEquals(50, LoserMasterConfig.fairyEchoPermille);
        assertFalse(LoserMasterConfig.bondShowJade);
        // Read as ISO 8859-1; only the ASCII key=value lines are checked.
        String file = Files.readString(FILE, StandardCharsets.ISO_8859_1);
        assertTrue(file.contains("echoOfLove.rightClickParticleCount=30"), file);
        assertTrue(file.contains("bond.showJade=false"), file);
    }

    @Test
    void fileRoundTripKeepsValuesAndDefaultsForBadOrUnknownKeys() throws Exception {
        // trySet reports false for an unknown key and for a value it cannot read as the key's
        // type.
        assertTrue(LoserMasterConfig.trySet("bond.companyMultiMaidsPermille", 2000));
        assertTrue(LoserMasterConfig.trySet("bond.maidNameCustom", "小狐"));
        assertFalse(LoserMasterConfig.trySet("bond.noSuchKey", 1));
        assertFalse(LoserMasterConfig.trySet("bond.showJade", "maybe"));
        LoserMasterConfig.save();
        // The fields are overwritten after saving, so load must restore the stored 2000 and name.
        LoserMasterConfig.bondCompanyMultiMaidsPermille = 1;
        LoserMasterConfig.maidNameCustom = "";
        LoserMasterConfig.load();
        assertEquals(2000, LoserMasterConfig.bondCompanyMultiMaidsPermille);
        assertEquals("小狐", LoserMasterConfig.maidNameCustom);

        // An unreadable value and a missing key both keep the value in force.
        Files.writeString(FILE, "bond.companyRadius=far\n");
        // 7 is not the default, so finding it after load shows the unreadable value was ignored.
        LoserMasterConfig.bondCompanyRadius = 7;
        LoserMasterConfig.load();
        assertEquals(7, LoserMasterConfig.bondCompanyRadius);
        assertEquals(2000, LoserMasterConfig.bondCompanyMultiMaidsPermille);

        // A missing file is written out with the values in force.
        Files.delete(FILE);
        LoserMasterConfig.load();
        assertTrue(Files.readString(FILE).contains("bond.companyRadius=7"));
    }

    @Test
    void showLogsOffSilencesTheLogButNotErrors() {
        // System.err is swapped for a buffer and put back in finally, so a failing assertion or
        // log call cannot leave the stream redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            LoserMaster.log("visible line");
            LoserMasterConfig.showLogs = false;
            LoserMaster.log("hidden line");
            // Errors print even with showLogs off, and a null throwable is accepted.
            LoserMaster.logError("error line", null);
        } finally {
            System.setErr(err);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("visible line") && printed.contains("error line"), printed);
        assertFalse(printed.contains("hidden line"), printed);
    }
}
