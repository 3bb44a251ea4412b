// Stand-in for the Minecraft server's API (Bukkit/CraftBukkit), not the server: only what this plugin, the example host and the tests call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
   private Server server;
   private File dataFolder;
   private FileConfiguration config;

   // What the server's plugin loader does before it enables the plugin.
   public final void init(Server server, File dataFolder) {
      this.server = server;
      this.dataFolder = dataFolder;
   }

   public void onEnable() {
   }

   public final Server getServer() {
      return server;
   }

   // Copies the plugin's own config.yml into its data folder unless one is there already.
   public void saveDefaultConfig() {
      File file = new File(dataFolder, "config.yml");
      if (file.exists()) {
         return;
      }
      dataFolder.mkdirs();
      try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
         Files.copy(in, file.toPath());
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * Unlike Bukkit, no defaults from the bundled config.yml back missing keys.
    */
   public FileConfiguration getConfig() {
      if (config == null) {
         config = new FileConfiguration(new File(dataFolder, "config.yml"));
      }
      return config;
   }
}
