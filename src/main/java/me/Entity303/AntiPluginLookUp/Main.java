package me.Entity303.AntiPluginLookUp;

import java.util.ArrayList;
import java.util.List;

import me.Entity303.AntiPluginLookUp.HigherVersions.PlayerCommandSendListener;
import me.Entity303.AntiPluginLookUp.LowerVersions.PlayerJoinListener;
import me.Entity303.AntiPluginLookUp.Utils.TabCompleteSender;
import me.Entity303.AntiPluginLookUp.Utils.TabCompleteSender_v1_10_R1;
import me.Entity303.AntiPluginLookUp.Utils.TabCompleteSender_v1_11_R1;
import me.Entity303.AntiPluginLookUp.Utils.TabCompleteSender_v1_8_R3;

import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
   private static boolean whitelistEnabled;
   private static List<String> whitelist;

   @Override
   public void onEnable() {
      // Must run before getConfig, so a first start reads the bundled config.yml.
      saveDefaultConfig();
      whitelistEnabled = getConfig().getBoolean("WhitelistEnabled");
      whitelist = getConfig().getStringList("Whitelist");
      // A disabled whitelist gives an empty list, so players are offered no commands at all.
      List<String> commands = whitelistEnabled ? whitelist : new ArrayList<>();
      String version = getServer().getClass().getPackage().getName();
      TabCompleteSender tabCompleteSender;
      // The last package segment is the version, e.g. "org.bukkit.craftbukkit.v1_8_R3" gives
      // "v1_8_R3".
      switch (version.substring(version.lastIndexOf('.') + 1)) {
         case "v1_8_R3":
            tabCompleteSender = new TabCompleteSender_v1_8_R3(commands);
            break;
         case "v1_10_R1":
            tabCompleteSender = new TabCompleteSender_v1_10_R1(commands);
            break;
         case "v1_11_R1":
            tabCompleteSender = new TabCompleteSender_v1_11_R1(commands);
            break;
         // Every other version, an unknown one included, is treated as 1.13 or later.
         default:
            getServer().getPluginManager().registerEvents(new PlayerCommandSendListener(), this);
            return;
      }
      getServer().getPluginManager().registerEvents(new PlayerJoinListener(tabCompleteSender), this);
   }

   public static boolean isWhitelistEnabled() {
      return whitelistEnabled;
   }

   public static List<String> getWhitelist() {
      return whitelist;
   }
}
