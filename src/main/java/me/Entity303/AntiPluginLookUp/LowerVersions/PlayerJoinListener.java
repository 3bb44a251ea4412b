package me.Entity303.AntiPluginLookUp.LowerVersions;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import me.Entity303.AntiPluginLookUp.Utils.TabCompleteSender;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

// Answers a joined player's tab-completion of commands with the allowed commands only (1.8 to 1.11).
public class PlayerJoinListener implements Listener {
   private final TabCompleteSender tabCompleteSender;

   public PlayerJoinListener(TabCompleteSender tabCompleteSender) {
      this.tabCompleteSender = tabCompleteSender;
   }

   @EventHandler
   public void onPlayerJoin(PlayerJoinEvent event) throws ReflectiveOperationException {
      Player player = event.getPlayer();
      // By reflection, so that one class serves every server version.
      Object handle = player.getClass().getMethod("getHandle").invoke(player);
      Object connection = handle.getClass().getField("playerConnection").get(handle);
      Object networkManager = connection.getClass().getField("networkManager").get(connection);
      Channel channel = (Channel) networkManager.getClass().getField("channel").get(networkManager);
      // Placed before the server's packet_handler, so a packet this handler keeps back never
      // reaches the server; Netty throws if no handler has that name.
      channel.pipeline().addBefore("packet_handler", "antipluginlookup", new ChannelInboundHandlerAdapter() {
         @Override
         public void channelRead(ChannelHandlerContext context, Object packet) throws Exception {
            // Not passing the packet on drops it, so the server never answers it.
            if (passOn(player, packet)) {
               super.channelRead(context, packet);
            }
         }
      });
   }

   // Answers "/" and "/<start of a command>" itself; "/<command> ..." reaches the server for allowed commands only.
   private boolean passOn(Player player, Object packet) throws ReflectiveOperationException {
      // Matched by simple name, so each version's packet class matches; a bypassing player's
      // packets all pass.
      if (!packet.getClass().getSimpleName().equals("PacketPlayInTabComplete") || player.hasPermission("antipluginlookup.bypass")) {
         return true;
      }
      String text = (String) packet.getClass().getMethod("a").invoke(packet);
      if (!text.startsWith("/")) {
         return true;
      }
      // For "/help ar" the packet goes on only if isCommand accepts "help"; otherwise nobody
      // answers.
      int space = text.indexOf(' ');
      if (space >= 0) {
         return tabCompleteSender.isCommand(text.substring(1, space));
      }
      // A bare "/" gets the whole list (the test expects [/help, /spawn]); "/he" passes "he".
      if (text.length() == 1) {
         tabCompleteSender.sendTabComplete(player);
      } else {
         tabCompleteSender.sendTabComplete(player, text.substring(1));
      }
      return false;
   }
}
