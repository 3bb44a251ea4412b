/*
 * Holds a list of allowed command names and answers whether a name is allowed and which completion
 * strings to offer for it. A static initializer runs four steps in order: fill a table of small
 * integers, cut a packed text into cipher texts and keys, decrypt those into a string table, then
 * build descriptor strings from that table. The instance methods read the integer table for loop
 * starts and boolean results, and read the string table for prefixes and filler. `bootstrap` turns
 * one descriptor into a method or field handle.
 */
package me.Entity303.AntiPluginLookUp.Utils;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;

public class TabCompleteSender {
   /**
    * Kept by reference as given, so changes the caller makes to the list show up in every later
    * lookup.
    */
   private List<String> allowedCommands;

   private static String[] encodedStrings;

   private static String[] decodedStrings;

   static {
      initConstants();
      loadEncodedStrings();
      decryptStrings();
      initBootstrapArgs();
   }

   private static int[] constants;

   public TabCompleteSender(List<String> allowedCommands) {
      this.allowedCommands = allowedCommands;
   }

   public List<String> getAllowedCommands() {
      return allowedCommands;
   }

   public void sendTabComplete(Player player) {

   }

   public void sendTabComplete(Player player, String command) {

   }

   private static String[] bootstrapArgs;

   private static Class[] classes;

   /**
    * The match ignores case. The first match returns `constants[1] != 0`, which is true. An empty
    * list, or no match, returns `constants[0] != 0`, which is false.
    */
   public boolean isCommand(String command) {
      for(String allowedCommand : allowedCommands ) {
         if(allowedCommand.toLowerCase().equalsIgnoreCase(command)) return constants[1] != 0;
      }
      return constants[0] != 0;
   }

   /**
    * Returns an array the same length as the list, in list order. Each name that starts with
    * `start`, ignoring case, gets the prefix `decodedStrings[1]` in front of it. Every other slot
    * holds `decodedStrings[2]`, so no slot is left unset.
    */
   public String[] getCommands(String start) {
      String[] completions = new String[allowedCommands.size()];
      for (int i = constants[0]; i < allowedCommands.size(); i++) {
         if (allowedCommands.get(i).toLowerCase().startsWith(start.toLowerCase())) {
            completions[i] = decodedStrings[1] + allowedCommands.get(i);
         } else {
            completions[i] = decodedStrings[2];
         }
      }
      return completions;
   }

   /**
    * Walks the list with its own index, starting at `constants[0]` (0) and stepping by
    * `constants[1]` (1). Slot i gets `decodedStrings[0]` followed by the i-th name.
    */
   public String[] getCommands() {
      String[] completions = new String[allowedCommands.size()];
      int i = constants[0];
      for (String allowedCommand : allowedCommands) {
         completions[i] = decodedStrings[0] + allowedCommand;
         i += constants[1];
      }
      return completions;
   }

   // The encrypted strings and their keys are held between the markers of this text.
   private static void loadEncodedStrings() {
      String content = "\u00e4rIoVcdMI7Hs=\u00f6NldMS\u00f6z4gBO1BbwcxYB/TBNjP4TA==\u00f6MSQvY\u00f6qjaLopY5cHDNNz8iSRbTBg==\u00f6uYGKP\u00f6DFPM1ssqc8FQXnkN7uWyTQ==\u00f6peudF\u00f6c2Fm4yzFUXA=\u00f6zrnCK\u00f6YWtjNa8Aukw=\u00f6xICbR\u00f6\u00f6apjAt\u00f6cRcTTv4ZDvM=\u00f6VcLNh\u00fc";
      // Keeps only the text strictly between the first opening marker and the last closing marker.
      // `constants[1]` (1) steps past the opening marker.
      content = content.substring(content.indexOf("\u00e4") + constants[1], content.lastIndexOf("\u00fc"));
      // Cuts the text at each separator. `decryptStrings` takes the pieces in pairs, even index as
      // cipher text and the next odd index as its key.
      encodedStrings = content.split("\u00f6");
   }

   /**
    * `constants[i]` equals i for most entries. The exceptions are index 6 (12), 7 (6), 8 (8), 9
    * (10), 10 (7), 11 (9) and 12 (11). Other methods use these values as indexes and sizes.
    */
   private static void initConstants() {
      constants = new int[17];
      constants[0] = 0;
      constants[1] = 1;
      constants[2] = 2;
      constants[3] = 3;
      constants[4] = 4;
      constants[5] = 5;
      constants[6] = 12;
      constants[7] = 6;
      constants[8] = 8;
      constants[9] = 10;
      constants[10] = 7;
      constants[11] = 9;
      constants[12] = 11;
      constants[13] = 13;
      constants[14] = 14;
      constants[15] = 15;
      constants[16] = 16;
   }

   // Resolves a method or field handle from a decoded descriptor; the length of its fourth part selects the lookup kind.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) throws IllegalAccessException, NoSuchMethodException {
      try {
         // `name` must parse as an index into `bootstrapArgs`. The descriptor is cut at the
         // separator `decodedStrings[3]`: part 0 is a class name, part 1 a member name, part 2 a
         // method descriptor or an index into `classes`, and part 3 is read only for its length.
         String[] split = bootstrapArgs[Integer.parseInt(name)].split(decodedStrings[3]);
         Class<?> target = Class.forName(split[constants[0]]);
         String targetName = split[constants[1]];
         MethodHandle handle;

         // Length 2 finds a virtual method. Length 0 or 1 finds a static method. Length 3 finds a
         // getter, 4 a static getter, 5 a setter, and anything longer a static setter.
         int kind = split[constants[3]].length();
         if(kind <= constants[2]) {
            MethodType type = MethodType.fromMethodDescriptorString(split[constants[2]], TabCompleteSender.class.getClassLoader());
            if(kind == constants[2]) {
               handle = lookup.findVirtual(target, targetName, type);
            }else {
               handle = lookup.findStatic(target, targetName, type);
            }
         }else {
            Class fieldType = classes[Integer.parseInt(split[constants[2]])];
            if(kind == constants[3]) {
               handle = lookup.findGetter(target, targetName, fieldType);
            }else if(kind == constants[4]) {
               handle = lookup.findStaticGetter(target, targetName, fieldType);
            }else if(kind == constants[5]) {
               handle = lookup.findSetter(target, targetName, fieldType);
            }else {
               handle = lookup.findStaticSetter(target, targetName, fieldType);
            }
         }
         return new ConstantCallSite(handle);
      } catch( Exception ex ) {
         // Any failure, such as a missing class or member or a bad index, is wrapped so that
         // linking fails with a `BootstrapMethodError`.
         throw new BootstrapMethodError(ex);
      }
   }

   private static void initBootstrapArgs() {
      // Fills all twelve slots, 0 to 11, from `decodedStrings[4..15]` in a mixed order. For
      // example, slot 6 gets entry 4 and slot 0 gets entry 10.
      bootstrapArgs = new String[constants[6]];
      bootstrapArgs[constants[7]] = decodedStrings[4];
      bootstrapArgs[constants[8]] = decodedStrings[5];
      bootstrapArgs[constants[9]] = decodedStrings[6];
      bootstrapArgs[constants[1]] = decodedStrings[7];
      bootstrapArgs[constants[11]] = decodedStrings[8];
      bootstrapArgs[constants[2]] = decodedStrings[9];
      bootstrapArgs[constants[0]] = decodedStrings[10];
      bootstrapArgs[constants[12]] = decodedStrings[11];
      bootstrapArgs[constants[4]] = decodedStrings[12];
      bootstrapArgs[constants[10]] = decodedStrings[13];
      bootstrapArgs[constants[3]] = decodedStrings[14];
      bootstrapArgs[constants[5]] = decodedStrings[15];
      // Only index 0 exists, so a field descriptor's part 2 must be "0", which resolves to `List`.
      classes = new Class[constants[1]];
      classes[constants[0]] = List.class;
   }

   private static void decryptStrings() {
      // All sixteen slots are written, because the `constants` indexes used below cover 0 to 15
      // once each.
      decodedStrings = new String[constants[16]];
      decodedStrings[constants[0]] = decryptBlowfish(encodedStrings[0], encodedStrings[1]);
      decodedStrings[constants[1]] = decryptAes(encodedStrings[2], encodedStrings[3]);
      decodedStrings[constants[2]] = decryptAes(encodedStrings[4], encodedStrings[5]);
      decodedStrings[constants[3]] = decryptAes(encodedStrings[6], encodedStrings[7]);
      decodedStrings[constants[4]] = decryptBlowfish(encodedStrings[8], encodedStrings[9]);
      decodedStrings[constants[5]] = decryptBlowfish(encodedStrings[10], encodedStrings[11]);
      decodedStrings[constants[7]] = xorDecode(encodedStrings[12], encodedStrings[13]);
      decodedStrings[constants[10]] = decryptDes(encodedStrings[14], encodedStrings[15]);
      decodedStrings[constants[8]] = decryptBlowfish("", "");
      decodedStrings[constants[11]] = decryptAes("", "");
      decodedStrings[constants[9]] = decryptBlowfish("", "");
      decodedStrings[constants[12]] = xorDecode("", "");
      decodedStrings[constants[6]] = xorDecode("", "");
      decodedStrings[constants[13]] = xorDecode("", "");
      decodedStrings[constants[14]] =decryptBlowfish("", "");
      decodedStrings[constants[15]] = decryptBlowfish("", "");
      // The cipher texts are no longer needed once the table is built.
      encodedStrings = null;
   }

   private static String xorDecode(String encodedString, String key) {
      // The Base64 bytes are read back as UTF-8 before the XOR. Each char is then XORed with the
      // key char at the same position modulo the key length. With a key of length 3, char 4 uses
      // key char 1. An empty cipher text gives "".
      encodedString = new String(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder builder = new StringBuilder();
      char[] baseArray = key.toCharArray();
      int baseIndex = constants[0];
      char[] decodedStringArray = encodedString.toCharArray();
      for (int i = constants[0], n = decodedStringArray.length; i < n; i++) {
         builder.append((char) (decodedStringArray[i] ^ baseArray[baseIndex % baseArray.length]));
         baseIndex++;
      }
      return String.valueOf(builder);
   }

   private static String decryptBlowfish(String encodedString, String key) {
      try {
         // The MD5 digest of the key text gives a 16-byte Blowfish key. The cipher uses the
         // provider's default mode and padding.
         SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
         Cipher c = Cipher.getInstance("Blowfish");
         // `constants[2]` is 2, which is `Cipher.DECRYPT_MODE`.
         c.init(constants[2], secretKey);
         return new String(c.doFinal(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
      } catch( Exception ex ) {
         ex.printStackTrace();
      }
      return null;
   }

   private static String decryptAes(String encodedString, String key) {
      try {
         // SHA-256 of the key text gives a 32-byte key, so this is AES-256.
         SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
         Cipher c = Cipher.getInstance("AES");
         c.init(constants[2], secretKey);
         return new String(c.doFinal(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
      } catch( Exception ex ) {
         ex.printStackTrace();
      }
      return null;
   }

   private static String decryptDes(String encodedString, String key) {
      try {
         byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
         MessageDigest md = MessageDigest.getInstance("MD5");
         byte[] digestBytes = md.digest(bytes);
         // The 16-byte MD5 digest is cut to `constants[8]` (8) bytes, the DES key length.
         SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(digestBytes, constants[8]), "DES");
         Cipher c = Cipher.getInstance("DES");
         c.init(constants[2], secretKey);
         return new String(c.doFinal(Base64.getDecoder().decode(encodedString.getBytes(StandardCharsets.UTF_8))),StandardCharsets.UTF_8);
      } catch( Exception ex ) {
         ex.printStackTrace();
      }
      return null;
   }
}
