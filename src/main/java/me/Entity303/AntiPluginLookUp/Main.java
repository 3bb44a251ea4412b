package me.Entity303.AntiPluginLookUp;

import java.util.List;

import me.Entity303.AntiPluginLookUp.HigherVersions.PlayerCommandSendListener;

import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
   private static boolean whitelistEnabled;
   private static List<String> whitelist;

   @Override
   public void onEnable() {
      saveDefaultConfig();
      whitelistEnabled = getConfig().getBoolean("WhitelistEnabled");
      whitelist = getConfig().getStringList("Whitelist");
      getServer().getPluginManager().registerEvents(new PlayerCommandSendListener(), this);
   }

   public static boolean isWhitelistEnabled() {
      return whitelistEnabled;
   }

   public static List<String> getWhitelist() {
      return whitelist;
   }
}
