package com.example.referralx.util;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Renders the messages kept in config.yml under "messages.<key>". A text may mix '&' colour
 * codes with MiniMessage tags, e.g. "&8[&6ReferralX&8] <#FF5555>No!</color>", and both are always
 * rendered into chat colour codes, so nobody sees a raw tag or '&' code. With enableMiniMessage on,
 * hex colours and gradients are kept; with it off, each colour falls back to the nearest of the
 * 16 legacy ChatColor colours (#FF5555 is exactly &c, #FFFF00 becomes &6).
 */
public class MessageHandler {
    private final FileConfiguration config;
    private final boolean miniMessageEnabled;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final LegacyComponentSerializer serializer;

    public MessageHandler(FileConfiguration config) {
        this.config = config;
        this.miniMessageEnabled = config.getBoolean("enableMiniMessage", true);
        // Spigot and Paper read a hex colour as §x§R§R§G§G§B§B; without hexColors() Adventure
        // picks the nearest legacy colour instead.
        this.serializer = miniMessageEnabled
                ? LegacyComponentSerializer.builder().hexColors().useUnusualXRepeatedCharacterHexFormat().build()
                : LegacyComponentSerializer.legacySection();
    }

    public boolean isMiniMessageEnabled() {
        return miniMessageEnabled;
    }

    /**
     * The configured text as written, or an empty text for a missing key.
     */
    public String getMessageRaw(String key) {
        return config.getString("messages." + key, "");
    }

    /**
     * The message without the prefix, for callers that fill in placeholders and then send it
     * with sendFormattedMessage or formatForConsole, which apply its colours.
     */
    public String getColoredMessage(String key) {
        return getMessageRaw(key);
    }

    public void sendMessage(Player player, String key) {
        sendFormattedMessage(player, getMessageRaw("prefix") + getMessageRaw(key));
    }

    public void sendMessage(Player player, String key, String placeholder, String value) {
        sendFormattedMessage(player, getMessageRaw("prefix") + getMessageRaw(key).replace(placeholder, value));
    }

    public void sendFormattedMessage(Player player, String text) {
        player.sendMessage(format(text));
    }

    public String formatForConsole(String text) {
        return format(text);
    }

    /**
     * MiniMessage closes a colour with "</color>" only when it was opened as "<color:#RRGGBB>",
     * so the "<#RRGGBB>" shorthand is rewritten first. MiniMessage keeps '&' codes as plain text,
     * so they are translated after the tags: "&e<#FF5555>Hi</color>" gives "§e§cHi§r".
     */
    private String format(String text) {
        String tags = text.replaceAll("<(#[0-9A-Fa-f]{6})>", "<color:$1>");
        return ChatColor.translateAlternateColorCodes('&', serializer.serialize(miniMessage.deserialize(tags)));
    }
}
