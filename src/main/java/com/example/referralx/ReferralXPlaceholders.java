/*
 * Answers the ten %referralx_...% placeholders by mapping each lower-cased name to one call on the
 * ReferralXBukkit it was built with, and renders numbers and booleans with String.valueOf.
 */
package com.example.referralx;

import com.example.referralx.bukkit.ReferralXBukkit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion "referralx", answering from ReferralXBukkit's public API. Example:
 * "%referralx_referrals%" gives "2" for a player who referred two others. An unknown name gives
 * null, which leaves the placeholder as typed.
 */
public class ReferralXPlaceholders extends PlaceholderExpansion {
    private final ReferralXBukkit plugin;

    public ReferralXPlaceholders(ReferralXBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        // PlaceholderAPI splits "%referralx_code%" at the first underscore, so this identifier
        // must match the prefix players type, and "code" then arrives as params.
        return "referralx";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return "1.4.0";
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Lower-casing the name makes "%referralx_CODE%" and "%referralx_code%" give the same
        // answer.
        switch (params.toLowerCase()) {
            case "code":
                // Unlike the other cases this result is returned as is, so a null code leaves the
                // placeholder untouched instead of printing "null".
                return plugin.getPlayerReferralCode(player);
            case "referrals":
                return String.valueOf(plugin.getPlayerReferrals(player));
            case "referred":
                return String.valueOf(plugin.hasPlayerBeenReferred(player));
            case "playtime":
                return String.valueOf(plugin.getPlayerPlaytimeHours(player));
            case "eligible":
                return String.valueOf(plugin.isPlayerEligibleToRefer(player));
            case "ip_can_refer":
                return String.valueOf(plugin.canPlayerIPRefer(player));
            case "time_remaining":
                return String.valueOf(plugin.getPlayerTimeRemaining(player));
            case "max_referrals":
                // The last three cases read server-wide limits and give the same answer for every
                // player.
                return String.valueOf(plugin.getMaxReferralsPerPlayer());
            case "time_limit":
                return String.valueOf(plugin.getReferralTimeLimit());
            case "max_ip_referrals":
                return String.valueOf(plugin.getMaxReferralsPerIP());
            default:
                return null;
        }
    }
}
