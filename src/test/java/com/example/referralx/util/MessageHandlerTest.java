/*
 * Checks how formatForConsole turns & codes, hex tags and gradients into § codes. With
 * enableMiniMessage true, hex colours stay as §x sequences; with it false, each becomes a single
 * legacy code.
 */
package com.example.referralx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MessageHandlerTest {
    private static final String TEXT = "&8[&6RX&8] <#FF8800>Hi</color> <gradient:#FF0000:#0000FF>abc</gradient>";

    private static MessageHandler handler(boolean miniMessage) {
        // The config comes from a one-line YAML string, so no file is read.
        return new MessageHandler(YamlConfiguration.loadConfiguration(new StringReader("enableMiniMessage: " + miniMessage)));
    }

    @Test
    void miniMessageOnKeepsHexColoursAndGradients() {
        // The middle letter b gets #800080, halfway between #FF0000 and #0000FF.
        assertEquals("§8[§6RX§8] §x§f§f§8§8§0§0Hi§r §x§f§f§0§0§0§0a§x§8§0§0§0§8§0b§x§0§0§0§0§f§fc",
                handler(true).formatForConsole(TEXT));
    }

    @Test
    void miniMessageOffFallsBackToLegacyColours() {
        assertEquals("§8[§6RX§8] §6Hi§r §4a§5b§1c", handler(false).formatForConsole(TEXT));
    }
}
