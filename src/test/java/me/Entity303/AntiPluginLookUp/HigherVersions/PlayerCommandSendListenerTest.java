package me.Entity303.AntiPluginLookUp.HigherVersions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import examplehost.ExampleHost;

class PlayerCommandSendListenerTest {
   private static final String[] SERVER_COMMANDS = {"help", "pl", "plugins", "spawn", "version"};

   @TempDir
   File dataFolder;

   @Test
   void playerIsSentTheWhitelistOnlyUnlessBypassing() throws Exception {
      Server server = ExampleHost.startServer("v1_13_R2", dataFolder);
      // Holds no permission; the next player holds only the bypass permission.
      Player player = name -> false;
      Player bypassing = "antipluginlookup.bypass"::equals;

      // The bundled config allows help and spawn; the server's order is kept.
      assertEquals(Arrays.asList("help", "spawn"), ExampleHost.sendCommands(server, player, SERVER_COMMANDS));
      assertEquals(Arrays.asList(SERVER_COMMANDS), ExampleHost.sendCommands(server, bypassing, SERVER_COMMANDS));
   }

   @Test
   void playerIsSentNothingWhenTheWhitelistIsDisabled() throws Exception {
      // Written before start, so saveDefaultConfig leaves it in place.
      Files.write(new File(dataFolder, "config.yml").toPath(), "WhitelistEnabled: false\nWhitelist: [help]\n".getBytes());
      Server server = ExampleHost.startServer("v1_13_R2", dataFolder);

      assertEquals(Collections.emptyList(), ExampleHost.sendCommands(server, name -> false, SERVER_COMMANDS));
   }
}
