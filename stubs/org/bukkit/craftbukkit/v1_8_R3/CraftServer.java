// Stand-in for the Minecraft server's own classes, not the server: only what this plugin, the example host and the tests call.
package org.bukkit.craftbukkit.v1_8_R3;

import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;

public class CraftServer implements Server {
   private final PluginManager pluginManager = new PluginManager();

   @Override
   public PluginManager getPluginManager() {
      return pluginManager;
   }
}
