package me.Entity303.AntiPluginLookUp.LowerVersions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import examplehost.ExampleHost;

class PlayerJoinListenerTest {
   @TempDir
   File dataFolder;

   @ParameterizedTest
   @ValueSource(strings = {"v1_8_R3", "v1_10_R1", "v1_11_R1"})
   void tabCompletionOfCommandsOffersTheWhitelistOnly(String version) throws Exception {
      Server server = ExampleHost.startServer(version, dataFolder);

      assertEquals("completions: [/help, /spawn]", ExampleHost.pressTab(server, version, null, "/"));
      assertEquals("completions: [/help, ]", ExampleHost.pressTab(server, version, null, "/he"));
      assertEquals("server: /help ar", ExampleHost.pressTab(server, version, null, "/help ar"));
      // pl is not allowed, so the packet is dropped and nothing answers.
      assertEquals("no answer", ExampleHost.pressTab(server, version, null, "/pl ar"));
      // Text without a slash reaches the server unchanged.
      assertEquals("server: he", ExampleHost.pressTab(server, version, null, "he"));
      // The bypass permission lets even a disallowed command through.
      assertEquals("server: /pl ar", ExampleHost.pressTab(server, version, "antipluginlookup.bypass", "/pl ar"));
   }

   @Test
   void nothingIsOfferedWhenTheWhitelistIsDisabled() throws Exception {
      Files.write(new File(dataFolder, "config.yml").toPath(), "WhitelistEnabled: false\nWhitelist: [help]\n".getBytes());
      Server server = ExampleHost.startServer("v1_8_R3", dataFolder);

      assertEquals("completions: []", ExampleHost.pressTab(server, "v1_8_R3", null, "/"));
      // With the whitelist disabled even a listed command is dropped.
      assertEquals("no answer", ExampleHost.pressTab(server, "v1_8_R3", null, "/help ar"));
   }
}
