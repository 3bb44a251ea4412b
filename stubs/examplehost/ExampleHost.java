// Example host: a stand-in for the Minecraft server, not the server. It does the server's part for one
// player: starts the stand-in server of a version, loads and enables the plugin, and shows what the
// player gets. Arguments: <version> <input> [permission]
//   v1_13_R2: <input> is the server's commands, comma-separated; prints the commands the player is sent.
package examplehost;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ExampleHost {
   public static void main(String[] args) throws Exception {
      String permission = args.length > 2 ? args[2] : null;
      Server server = startServer(args[0], new File("plugins/AntiPluginLookUp"));
      Player player = name -> name.equals(permission);
      System.out.println("commands: " + sendCommands(server, player, args[1].split(",")));
   }

   // Starts the stand-in server of this version and enables the plugin that plugin.yml names.
   public static Server startServer(String version, File dataFolder) throws Exception {
      Server server = (Server) Class.forName("org.bukkit.craftbukkit." + version + ".CraftServer").newInstance();
      Map<?, ?> description;
      try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
         description = new Yaml().load(in);
      }
      JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).newInstance();
      plugin.init(server, dataFolder);
      plugin.onEnable();
      return server;
   }

   // 1.13+: the commands that the player is sent, out of the server's commands.
   public static Collection<String> sendCommands(Server server, Player player, String... commands) {
      PlayerCommandSendEvent event = new PlayerCommandSendEvent(player, new ArrayList<>(Arrays.asList(commands)));
      server.getPluginManager().callEvent(event);
      return event.getCommands();
   }
}
