// Stand-in for the Minecraft server's API (Bukkit/CraftBukkit), not the server: only what this plugin, the example host and the tests call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

// A YAML file's top-level keys.
public class FileConfiguration {
   private final Map<?, ?> values;

   public FileConfiguration(File file) {
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
         Map<?, ?> loaded = new Yaml().load(reader);
         values = loaded == null ? Collections.emptyMap() : loaded;
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public boolean getBoolean(String path) {
      return Boolean.TRUE.equals(values.get(path));
   }

   public List<String> getStringList(String path) {
      List<String> list = new ArrayList<>();
      Object value = values.get(path);
      if (value instanceof List) {
         for (Object entry : (List<?>) value) {
            // Unlike Bukkit, which skips nested lists and maps, keeps every entry as text.
            list.add(String.valueOf(entry));
         }
      }
      return list;
   }
}
