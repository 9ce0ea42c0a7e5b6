/*
 * Holds the mod's settings as public static fields and keeps them in a properties file in the
 * config directory. KEYS ties each dotted file key to a field name, and load, save and trySet all
 * reach the fields by reflection through that name. The field's declared type (int, boolean,
 * otherwise String) decides how a value is parsed. load writes the defaults when the file is
 * absent, and otherwise feeds each known key's trimmed text to trySet. trySet is public, so a
 * value set by key from outside goes through the same parse rules.
 */
package com.example.losermaster;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 模组配置：保存在配置目录下的 {@code loser_master.properties}。
 *
 * <p>各项为静态字段，默认值与配置界面的 setDefaultValue 一致；
 * 文件与配置界面都按带点的键（如 {@code bond.companyRadius}）读写。</p>
 */
public final class LoserMasterConfig {

    /**
     * Each field from here down to showLogs is found by getField with the name stored in KEYS, so
     * it must stay public and static under that exact name; a field with no entry in KEYS is never
     * loaded or saved.
     */
    public static int summonChance = 20;
    public static int particleCount = 15;
    public static boolean fairyEchoEnabled = true;
    public static int fairyEchoPermille = 2;
    public static boolean fairyDropExtraCharm = false;

    public static int resistanceSeconds = 45;
    public static int regenerationSeconds = 15;
    public static int strengthSeconds = 30;
    public static int cooldownMinutes = 24;
    public static int teleportMin = 5;
    public static int teleportMax = 10;

    public static int bondCompanyRadius = 5;
    public static int bondCompanySeconds = 60;
    public static int bondCompanyDailyCap = 20;
    /** 同主人身边有 2 只及以上女仆时的陪伴减速（千分比，1500 即 1.5 倍时长）。 */
    public static int bondCompanyMultiMaidsPermille = 1500;
    public static int bondKillRadius = 10;
    public static int bondKillDailyCap = 20;
    public static int bondBigEnemyHp = 100;
    public static int bondRegenOutOfCombatSeconds = 10;
    public static int bondAbsorbMax = 10;
    public static int bondAbsorbCooldownAt = 5;
    public static int bondAbsorbCooldownMinutes = 15;
    public static boolean bondShowJade = true;
    public static int maidNameMode = 1;
    public static String maidNameCustom = "酒狐";
    public static int bondGiftDailyCap = 1;

    public static int rewardRadius = 16;
    public static boolean showLogs = true;

    private static final String FILE_NAME = "loser_master.properties";

    /** 配置键 → 字段名；键与配置界面 trySet 写入的一致，文件中也按此顺序写出。 */
    private static final Map<String, String> KEYS = new LinkedHashMap<>();

    static {
        // The insertion order of these puts is the order in which load checks keys and logs the
        // missing ones.
        KEYS.put("echoOfLove.summonChance", "summonChance");
        KEYS.put("echoOfLove.rightClickParticleCount", "particleCount");
        KEYS.put("echoOfLove.fairyEchoEnabled", "fairyEchoEnabled");
        KEYS.put("echoOfLove.fairyEchoPermille", "fairyEchoPermille");
        KEYS.put("echoOfLove.fairyDropExtraCharm", "fairyDropExtraCharm");
        KEYS.put("springBlessing.resistanceDuration", "resistanceSeconds");
        KEYS.put("springBlessing.regenerationDuration", "regenerationSeconds");
        KEYS.put("springBlessing.strengthDuration", "strengthSeconds");
        KEYS.put("springBlessing.cooldownMinutes", "cooldownMinutes");
        KEYS.put("springBlessing.teleportMin", "teleportMin");
        KEYS.put("springBlessing.teleportMax", "teleportMax");
        KEYS.put("bond.companyRadius", "bondCompanyRadius");
        KEYS.put("bond.companySeconds", "bondCompanySeconds");
        KEYS.put("bond.companyDailyCap", "bondCompanyDailyCap");
        KEYS.put("bond.companyMultiMaidsPermille", "bondCompanyMultiMaidsPermille");
        KEYS.put("bond.killRadius", "bondKillRadius");
        KEYS.put("bond.killDailyCap", "bondKillDailyCap");
        KEYS.put("bond.bigEnemyHp", "bondBigEnemyHp");
        KEYS.put("bond.regenOutOfCombatSeconds", "bondRegenOutOfCombatSeconds");
        KEYS.put("bond.absorbMax", "bondAbsorbMax");
        KEYS.put("bond.absorbCooldownAt", "bondAbsorbCooldownAt");
        KEYS.put("bond.absorbCooldownMinutes", "bondAbsorbCooldownMinutes");
        KEYS.put("bond.showJade", "bondShowJade");
        KEYS.put("bond.maidNameMode", "maidNameMode");
        KEYS.put("bond.maidNameCustom", "maidNameCustom");
        KEYS.put("bond.giftDailyCap", "bondGiftDailyCap");
        KEYS.put("common.rewardRadius", "rewardRadius");
        KEYS.put("common.showLogs", "showLogs");
    }

    private LoserMasterConfig() {}

    private static Path file() {
        // Resolved on every call rather than cached, so it follows whatever config directory
        // FMLPaths holds at the moment of the call.
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * 读取配置文件；文件不存在时按默认值写出。缺失或读不了的键保留默认值并记一行日志。
     */
    public static void load() {
        Path path = file();
        // A first run writes every current value to disk and returns without parsing, so the
        // fields keep their initial values.
        if (!Files.exists(path)) {
            save();
            LoserMaster.log("配置：未找到配置文件，已按默认值写出 " + path);
            return;
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Reading through a UTF-8 Reader keeps non-ASCII text such as the default
            // maidNameCustom intact, since Properties.load from a Reader does not apply the
            // ISO-8859-1 rule of the stream form.
            props.load(reader);
        } catch (Throwable t) {
            // Any read or parse failure leaves every field as it was and does not rewrite the
            // file.
            LoserMaster.logError("配置：读取配置文件失败，全部使用默认值", t);
            return;
        }
        // Only keys listed in KEYS are looked at, and extra keys in the file are ignored; each key
        // is handled alone, so one bad value such as bond.killRadius=ten leaves only that field
        // unchanged.
        for (String key : KEYS.keySet()) {
            String raw = props.getProperty(key);
            // Trimming lets a value like " 20 " parse, but boolean text must then be exactly true
            // or false, so TRUE is rejected and logged.
            if (raw == null || !trySet(key, raw.trim())) {
                LoserMaster.log("配置：" + key + " 缺失或无法读取，保留默认值");
            }
        }
    }

    /** 按键写入每一项。 */
    public static void save() {
        Properties props = new Properties();
        try {
            for (Map.Entry<String, String> e : KEYS.entrySet()) {
                // Each value is the String.valueOf of the live field, so save records what is
                // currently set; a name with no matching public field throws here and aborts the
                // whole save into the catch below.
                props.setProperty(e.getKey(), String.valueOf(LoserMasterConfig.class.getField(e.getValue()).get(null)));
            }
            // Creates the config directory first so the writer does not fail on a fresh game
            // directory.
            Files.createDirectories(file().getParent());
            try (Writer writer = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                // store escapes text as the properties format needs and writes the comment and a
                // timestamp line above the entries.
                props.store(writer, "loser_master");
            }
        } catch (Throwable t) {
            LoserMaster.logError("配置：保存配置文件失败", t);
        }
    }

    /**
     * 按键设置一项：数值项收 Integer 或数字文本，开关项收 Boolean 或 true/false，文本项收任意值。
     *
     * @return 设置成功为 true；未知键或值的类型不对时为 false（未知键会记日志）
     */
    public static boolean trySet(String key, Object value) {
        // Unknown keys are refused before any reflection: trySet("bond.foo", 1) logs and returns
        // false.
        String name = KEYS.get(key);
        if (name == null) {
            LoserMaster.log("配置：未知的配置键 " + key + "（已忽略）");
            return false;
        }
        try {
            Field field = LoserMasterConfig.class.getField(name);
            // An int field takes an Integer as it is and parses the text of any other value, so
            // "15" gives 15, while "1.5" or null throw NumberFormatException and return false with
            // the field unchanged.
            if (field.getType() == int.class) {
                field.setInt(null, value instanceof Integer i ? i : Integer.parseInt(String.valueOf(value)));
            } else if (field.getType() == boolean.class) {
                String s = String.valueOf(value);
                // Without this check Boolean.parseBoolean would turn any other text, such as yes,
                // into false; here such a value returns false before the field is touched.
                if (!(value instanceof Boolean) && !s.equals("true") && !s.equals("false")) return false;
                field.setBoolean(null, Boolean.parseBoolean(s));
            } else {
                // Any other field type takes the value's text form as it is, with no check.
                field.set(null, String.valueOf(value));
            }
            return true;
        } catch (NumberFormatException | ReflectiveOperationException e) {
            return false;
        }
    }
}
