// Example host: a stand-in for the Minecraft server, not the server. It does the server's part for one
// player: starts the stand-in server of a version, loads and enables the plugin, and shows what the
// player gets. Arguments: <version> <input> [permission]
//   v1_13_R2: <input> is the server's commands, comma-separated; prints the commands the player is sent.
//   v1_8_R3, v1_10_R1, v1_11_R1: <input> is the text the player has typed when pressing TAB; prints the
//   completions the player receives, or the text the server's packet_handler got, or "no answer".
package examplehost;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ExampleHost {
   public static void main(String[] args) throws Exception {
      String permission = args.length > 2 ? args[2] : null;
      Server server = startServer(args[0], new File("plugins/AntiPluginLookUp"));
      if (args[0].equals("v1_13_R2")) {
         Player player = name -> name.equals(permission);
         System.out.println("commands: " + sendCommands(server, player, args[1].split(",")));
      } else {
         System.out.println(pressTab(server, args[0], permission, args[1]));
      }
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

   // 1.8 to 1.11: a player joins, then presses TAB with this text typed.
   public static String pressTab(Server server, String version, String permission, String text) throws Exception {
      // An EmbeddedChannel runs the pipeline on the calling thread, unlike the server's network
      // threads, so what the plugin sent or passed on can be read right after writeInbound.
      EmbeddedChannel channel = new EmbeddedChannel(new ChannelInitializer<Channel>() {
         @Override
         protected void initChannel(Channel channel) {
            // The server's own handler: what reaches it stays in the channel's inbound queue.
            channel.pipeline().addFirst("packet_handler", new ChannelInboundHandlerAdapter());
         }
      });
      Object connection = serverObject(version, "PlayerConnection", serverObject(version, "NetworkManager", channel));
      Object handle = serverObject(version, "EntityPlayer", connection);
      Object player = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer").getConstructors()[0].newInstance(handle, permission);
      server.getPluginManager().callEvent(new PlayerJoinEvent((Player) player));
      channel.writeInbound(serverObject(version, "PacketPlayInTabComplete", text));
      Object sent = channel.readOutbound();
      if (sent != null) {
         return "completions: " + Arrays.toString((String[]) sent.getClass().getField("completions").get(sent));
      }
      Object received = channel.readInbound();
      return received == null ? "no answer" : "server: " + received.getClass().getMethod("a").invoke(received);
   }

   private static Object serverObject(String version, String name, Object argument) throws Exception {
      return Class.forName("net.minecraft.server." + version + "." + name).getConstructors()[0].newInstance(argument);
   }
}
