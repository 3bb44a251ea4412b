/*
 * Listens for the event that sends a player their command list and rewrites that list through
 * members looked up at runtime. The static initializer builds a number table, splits one packed
 * string into segments, decrypts or XOR-decodes those segments and several literals into strings,
 * and copies ten of them into descriptor slots. Each step reads what the step before it built, so
 * the order in the static block is required. Each private forwarding method gets a call site once
 * by passing a slot name to bootstrap, which splits that slot's descriptor into class, member,
 * kind and type, and then caches the result in a shared Linkage cell. The handler calls these
 * forwards in turn: an early exit on a boolean test of the player, a call on the event's command
 * collection, a guard, and a loop that adds each element of a fetched list to the event's
 * collection.
 */
package me.Entity303.AntiPluginLookUp.HigherVersions;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class PlayerCommandSendListener implements Listener {
   @EventHandler
   public void onPlayerCommandSend(PlayerCommandSendEvent event) {
      // Returns without touching the commands when the linked (Player, String) -> boolean member
      // returns true for the event's player and strings[0]. isZero of the 1/0 flag is true only
      // when the test was false, so the negation returns on true.
      if (!isZero(matchesPlayer(getPlayer(event), strings[ints[0]]) ? 1 : 0))
         return;
      // Passes the event's command collection to the linked one-argument void member from
      // descriptor slot 3. This runs for every player that got past the test above.
      removeCommands(getCommands(event));
      // Stops after that call when the linked no-argument boolean from slot 5 returns false, so
      // the list below is added only when it returns true.
      if (!isNonZero(isEnabled() ? 1 : 0))
         return;
      // The list comes from the no-argument member of slot 7 and its iterator from slot 6; both
      // are fetched once per event.
      Iterator iterator = iterator(getList());
      // hasNext and next go through slots 8 and 9 rather than direct Iterator calls; an empty list
      // adds nothing.
      while (isNonZero((hasNext(iterator)) ? 1 : 0)) {
         // Each element is cast to String, so a non-String element throws ClassCastException and
         // ends the loop with the event partly filled.
         String cmd = (String)next(iterator);
         // The collection is fetched again on each pass through cell 11. That cell resolves the
         // same descriptor slot 4 as getCommands but is cached separately, and the boolean result
         // of the add is ignored.
         addEntry(getEventCommands(event), cmd);
         "".length();
         "".length();
         if (null != null) return;
      }
   }

   /**
    * Types used by the field branches of bootstrap, indexed by the number in a descriptor's fourth
    * field; initDescriptors creates it with length ints[0].
    */
   private static Class[] classes;

   /**
    * Small integer table filled by initInts. Almost every index and constant in the class is read
    * through it, so it must be built before anything else in the static block.
    */
   private static int[] ints;

   /**
    * Twelve decoded strings built by initStrings. strings[0] is the name passed to the player
    * test, strings[1] is the field separator used by bootstrap, and the rest are copied into
    * descriptors.
    */
   private static String[] strings;
   /**
    * Ten encoded member references, one for each call-site name "0" to "9", each split by
    * strings[1] into class name, member name, kind and type.
    */
   private static String[] descriptors;

   private static boolean isZero(int value)
   {
      return value == 0;
   }

   private static boolean lessOrEqual(int left, int right) {
      return left <= right;
   }

   private static String decryptDes(String encrypted, String key) {
      try {
         // The 8-byte DES key is the first ints[9] (8) bytes of the 16-byte MD5 digest of the key
         // text.
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), ints[9]), "DES");

         Cipher cipher = Cipher.getInstance("DES");

         // ints[3] is 2, the value of Cipher.DECRYPT_MODE. The bare "DES" name leaves mode and
         // padding to the provider default.
         cipher.init((ints[3]), keySpec);

         // The input is Base64 text, and the plaintext bytes are read back as UTF-8.
         return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception e) {
         // Any failure, such as bad Base64, wrong padding or a missing algorithm, is printed and
         // gives null, which initStrings then stores as the entry.
         e.printStackTrace();

         return null;
      }
   }
   /**
    * Segments of the packed text from initParts, read only by initStrings, which sets this back to
    * null when done.
    */
   private static String[] parts;
   private static String decodeXor(String encoded, String key) {
      // Base64 is decoded and read as UTF-8 before the XOR, so the XOR works on chars, not raw
      // bytes.
      String deBase64Encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

      StringBuilder normalized = new StringBuilder();

      // i indexes the key and j the text; both start at 0 and advance together.
      int i = ints[0];

      int n = (deBase64Encoded.toCharArray()).length;

      char[] charArray = key.toCharArray();

      int j = ints[0];

      while (lessThan(j, n)) {
         char d = deBase64Encoded.toCharArray()[j];

         // Key chars repeat cyclically: with a five-char key, text position 7 uses key char 7 % 5
         // = 2. An empty key makes the modulo divide by zero and throws ArithmeticException.
         char c = charArray[i % charArray.length];

         d = (char)(d ^ c);

         normalized.append(d);
         "".length();

         i++;
         j++;
         "".length();
         if (-(0x77 ^ 0x32 ^ (0x60 ^ 0x21)) >= 0) {
            return null;
         }
      }

      // Empty decoded text gives an empty string.
      return String.valueOf(normalized);
   }

   /**
    * Holds the values 0 to 12 in a shuffled order. ints[2] is 3, ints[3] is 2 and ints[6] is 10,
    * so reading an index as its own value gives the wrong slot.
    */
   private static void initInts() {
      (ints = new int[13])[0] = 0;
      ints[1] = 1;
      ints[2] = 3;
      ints[3] = 2;
      ints[4] = 4;
      ints[5] = 5;
      ints[6] = 10;
      ints[7] = 9;
      ints[8] = 6;
      ints[9] = 8;
      ints[10] = 7;
      ints[11] = 11;
      ints[12] = 12;
   }

   private static boolean isNonZero(int value)
   {
      return value != 0;
   }

   private static void initStrings() {
      (strings = new String[ints[12]])[ints[0]] = decryptDes(parts[ints[0]], parts[ints[1]]);

      // XOR-decodes parts[2] with key parts[3] into strings[1], the separator bootstrap splits
      // descriptors on.
      strings[ints[1]] = decodeXor(parts[ints[3]], parts[ints[2]]);

      // Through ints, these writes set strings[2] from parts[4]/parts[5], strings[3] from
      // parts[6]/parts[7], strings[4] from parts[8]/parts[9] by AES, and strings[5] from
      // parts[10]/parts[11]. Each pair is ciphertext, then key.
      strings[ints[3]] = decryptDes(parts[ints[4]], parts[ints[5]]);

      strings[ints[2]] = decryptDes(parts[ints[8]], parts[ints[10]]);

      strings[ints[4]] = decryptAes(parts[ints[9]], parts[ints[7]]);

      strings[ints[5]] = decryptDes(parts[ints[6]], parts[ints[11]]);
      // The remaining six entries decode literal ciphertext with literal keys instead of segments.
      strings[ints[8]] = decryptAes("nst0TMVTICiFu4WOTQ2mnfGlHc7thaxrG+XJBvokls7And04nAn4k0KxH1n49dg3TpIuZefmO4InT2OvkA70Mw==",
            "DdIQy");
      strings[ints[10]] = decryptBlowfish("yQb12dTMHJDYx2DCZKD+iPR8CcXw9BMlf7NS6D4w4XLaLIsQ3TWFNA==",
            "Ctpka");
      strings[ints[9]] = decryptAes("3+lhkYcKEJJtn0j74otVsemuw29AdIpk5NUlO9FpwMsd52QS7OzRnjliKidEkdXw9mjDyDown0vcehpyK2IC/A==",
            "PKoVV");
      strings[ints[7]] = decryptAes("GGm+IZUjs3NdU6pzD3QQ2C8TBepk+ax06ZHGIVsLVGQXZ7lhZ/SfPD98ytGfBRfczLDnasxq5dxPq8UGrcYyX4npeGRCmqQ44iLD/L41+aBdiKWIxpNnaN5y0FK/8IM/",
            "mBppK");
      strings[ints[6]] = decodeXor("FAt4AygNByI/dUldeAcoDQcGKjMeBzgKKRYFAzZoNA8/KHweCyIRLhAaMyovChpsbm81BDcwJ1YbIi8qViI/NTJCVDc=",
            "ynVFF");
      strings[ints[11]] = decryptDes("ETeQPmhaAp1gKPT68HRWPH20ydyrKNbGGAdfIDE/tTlOzmg3qdpxWQh+1zKrT2QT9sXQ9Cf/N+lhP7kibnRLvg==",
            "SWSfH");

      // Releases the segments, so calling initStrings a second time would fail on the null parts.
      parts = null;
   }

   private static boolean lessThan(int left, int right) {
      return left < right;
   }

   private static String decryptBlowfish(String encrypted, String key) {
      try {
         // MD5 gives a 16-byte Blowfish key. The rest works as in decryptDes, including null on
         // failure.
         SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");

         Cipher cipher = Cipher.getInstance("Blowfish");

         cipher.init((ints[3]), keySpec);

         return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception e) {
         e.printStackTrace();

         return null;
      }
   }

   private static boolean isEqual(int left, int right) {
      return left == right;
   }

   private static String decryptAes(String encrypted, String key) {
      try {
         // SHA-256 gives a 32-byte AES key. As with the other decoders, a failure is printed and
         // returns null.
         SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");

         Cipher cipher = Cipher.getInstance("AES");

         cipher.init((ints[3]), keySpec);

         return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception e) {
         e.printStackTrace();

         return null;
      }
   }

   // The encrypted string parts are held between the markers of the text in initParts.
   private static void initParts() {
      // ä opens the text, ü closes it and ö separates the segments.
      String content = "\u00e4/ncVl2yd7qnSPs5pU1XxaVGp7VgQujvB\u00f6TGzRc\u00f6bg==\u00f6TIFLy\u00f6p5de7Ca6hEAGpPtifU5ur8BC5IquOI2kOrQfdqzgkmUsq/954eVgIGKaJ3qxLsaj\u00f6rzesj\u00f66EBXRHcwkBLUbM4wrGmdVHzbEmRFn5lwwTw2OpevYTXnPL9+mYavZN/AdpX/2zMfL7tCNt2gxGY=\u00f6Siwyi\u00f6yiKGksEWo6gi2XfjjXHd8MZ5lQpGwrnKHACqrWw5M0KL5s1Cr4xwI6Bp2f01Vlx1\u00f6Futpm\u00f6Ysoum3RoVKpzC8CUpBGtYE/lH08T9dnXvrSG7UyMBy597xtmy10akHNWPQiAndd2xk+PVtTdLdGfEfX+H/jJ6hUA22vkL3QaTJJJ3Q7jWFRlRc4ACV3uOQ==\u00f6eviLz\u00fc";

      // Starts one char past the first opening marker (ints[1] is 1) and stops before the last
      // closing marker.
      content = content.substring(content.indexOf("\u00e4") + ints[1], content.lastIndexOf("\u00fc"));

      // Splitting on ö yields the segments that initStrings reads by index 0 to 11.
      parts = content.split("\u00f6");
   }

   // Resolves a call site from an encoded "class, member, descriptor, kind" entry.
   private static CallSite bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType methodType) throws NoSuchMethodException, IllegalAccessException {
      // Every failure, including a bad slot number, a missing class or member, or a null
      // descriptor, is rethrown as BootstrapMethodError below.
      try {
         // invokedName is the slot as text, "0" to "9"; any other number falls outside
         // descriptors.
         String[] methodData = descriptors[Integer.parseInt(invokedName)].split(strings[ints[1]]);

         Class handlerClass = Class.forName(methodData[ints[0]]);

         String memberName = methodData[ints[1]];

         MethodHandle mh = null;

         // The kind is the length of the third field, not its text. 2 means instance method, 0 or
         // 1 static method, 3 instance getter, 4 static getter, 5 instance setter, and anything
         // longer static setter.
         int i = methodData[ints[2]].length();

         if (lessOrEqual(i, ints[3])) {
            // The fourth field is a JVM method descriptor, resolved against this class's loader.
            MethodType mt = MethodType.fromMethodDescriptorString(methodData[ints[3]], PlayerCommandSendListener.class.getClassLoader());

            if (isEqual(i, ints[3])) {
               // Linkage.site demands exact type equality, so a virtual member's owner must be
               // exactly the first parameter type the forwarder requests. For example, a
               // (PlayerCommandSendEvent)Player request needs the owner PlayerCommandSendEvent.
               mh = caller.findVirtual(handlerClass, memberName, mt);

               "".length();
               if (" ".length() << (" ".length() << " ".length()) < ("   ".length() << (" ".length() << " ".length()) & ~("   ".length() << (" ".length() << " ".length())))) return null;
            } else
            {
               mh = caller.findStatic(handlerClass, memberName, mt);
            }
            "".length();
            if ((((6 ^ 0x37) & ~(0x1f ^ 0x2e) ^ (0xb0 ^ 0xab)) << " ".length() & (((0x9d ^ 0x8c) << (" ".length() << " ".length()) ^ (0x35 ^ 0x6a)) << " ".length() ^ -" ".length())) > " ".length() << " ".length()) return null;
         } else {
            // Field kinds take their type from classes, indexed by the number in the fourth field
            // instead of a descriptor.
            Class loadClass = classes[Integer.parseInt(methodData[ints[3]])];

            // Handle shapes differ: an instance getter is (owner)type, a static getter ()type, an
            // instance setter (owner, type)void and a static setter (type)void.
            if (isEqual(i, ints[2])) {
               mh = caller.findGetter(handlerClass, memberName, loadClass);

               "".length();
               if (null != null) return null;
            } else
            if (isEqual(i, ints[4])) {
               mh = caller.findStaticGetter(handlerClass, memberName, loadClass);

               "".length();
               if (((0x36 ^ 0x17) << " ".length() & ~((0x2c ^ 0xd) << " ".length())) > 0) return null;
            } else
            if (isEqual(i, ints[5])) {
               mh = caller.findSetter(handlerClass, memberName, loadClass);

               "".length();
               if (-"  ".length() >= 0) return null;
            } else {
               mh = caller.findStaticSetter(handlerClass, memberName, loadClass);
            }
         }

         // ConstantCallSite fixes the target, so each cell is linked once and never relinked.
         return new ConstantCallSite(mh);
      } catch (Exception e) {
         throw new BootstrapMethodError(e);
      }
   }

   static {
      // The number table comes first, then the segments initStrings consumes, then the descriptors
      // copied from strings.
      initInts();
      initParts();

      initStrings();

      initDescriptors();
   }

   private static void initDescriptors() {
      (descriptors = new String[ints[6]])[ints[7]] = strings[ints[3]];
      descriptors[ints[1]] = strings[ints[2]];
      descriptors[ints[2]] = strings[ints[4]];
      descriptors[ints[4]] = strings[ints[5]];
      descriptors[ints[8]] = strings[ints[8]];
      descriptors[ints[9]] = strings[ints[10]];
      descriptors[ints[0]] = strings[ints[9]];
      descriptors[ints[3]] = strings[ints[7]];
      descriptors[ints[10]] = strings[ints[6]];
      descriptors[ints[5]] = strings[ints[11]];

      classes = new Class[ints[0]];
   }

   private static boolean matchesPlayer(Player player, String name) {
      // Cell 0 caches the linked site. Only the first link attempt's result, success or error, is
      // kept.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Passes the bootstrap handle, this class's lookup, the slot name "0" and the exact
            // (Player, String)boolean type.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "0", matchesPlayerType()), null);
         } catch (LinkageError error) {
            // A link failure is cached too, so every later call rethrows the same error without
            // retrying.
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the boolean cast and argument types to match matchesPlayerType
         // exactly; Linkage.site has already checked that the target has that type.
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(player, name);
      } catch (Throwable thrown) {
         // Linkage.pass rethrows anything the target throws unchanged, checked exceptions
         // included. The throw keyword only satisfies the compiler.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle itself rather than a call site, so descriptor slot 1 is
      // reached through cell 10.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerCommandSendListener.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions become LinkageError subclasses so they fit the cached error
            // field.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches the bootstrap signature: lookup, name and requested type, returning a CallSite.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType matchesPlayerType() {
      Class<?>[] parameters = {Player.class, String.class};
      return MethodType.methodType(boolean.class, parameters);
   }

   private static Player getPlayer(PlayerCommandSendEvent event) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2", getPlayerType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (Player) ((CallSite) linked.get()).getTarget().invokeExact(event);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType getPlayerType() {
      Class<?>[] parameters = {PlayerCommandSendEvent.class};
      return MethodType.methodType(Player.class, parameters);
   }

   private static void removeCommands(Collection commands) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "3", removeCommandsType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(commands);
         return;
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType removeCommandsType() {
      Class<?>[] parameters = {Collection.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static Collection getCommands(PlayerCommandSendEvent event) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4", getCommandsType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(event);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType getCommandsType() {
      Class<?>[] parameters = {PlayerCommandSendEvent.class};
      return MethodType.methodType(Collection.class, parameters);
   }

   private static boolean isEnabled() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "5", isEnabledType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType isEnabledType() {
      Class<?>[] parameters = {};
      return MethodType.methodType(boolean.class, parameters);
   }

   private static Iterator iterator(List list) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "6", iteratorType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(list);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType iteratorType() {
      Class<?>[] parameters = {List.class};
      return MethodType.methodType(Iterator.class, parameters);
   }

   private static List getList() {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "7", getListType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (List) ((CallSite) linked.get()).getTarget().invokeExact();
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType getListType() {
      Class<?>[] parameters = {};
      return MethodType.methodType(List.class, parameters);
   }

   private static boolean hasNext(Iterator iterator) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "8", hasNextType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(iterator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType hasNextType() {
      Class<?>[] parameters = {Iterator.class};
      return MethodType.methodType(boolean.class, parameters);
   }

   private static Object next(Iterator iterator) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "9", nextType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }
      try {
         return ((CallSite) linked.get()).getTarget().invokeExact(iterator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType nextType() {
      Class<?>[] parameters = {Iterator.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static boolean addEntry(Collection commands, Object command) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            // Requests descriptor slot "1" while caching in cell 10.
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1", addEntryType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }
      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(commands, command);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType addEntryType() {
      Class<?>[] parameters = {Collection.class, Object.class};
      return MethodType.methodType(boolean.class, parameters);
   }

   private static Collection getEventCommands(PlayerCommandSendEvent event) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            // Uses the same slot "4" and type as getCommands but a separate cell, so it links its
            // own call site.
            linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4", getCommandsType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }
      try {
         return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(event);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Holds, for each cell, either a linked value or the LinkageError raised while linking it. The
    * twelve cells are shared by all forwarding methods.
    */
   private static final class Linkage {
      /**
       * Cell numbers 0 to 11 are fixed by the forwarding methods, so a new forward needs a free
       * cell and a larger array.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result when threads race. A losing thread's new
         // Linkage is dropped, and that thread returns the winner's.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // Rethrows the stored error on every call, so a failed link stays failed for the life of
         // the class.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            // args are the lookup, name and type, in the order the bootstrap method declares them.
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // args[2] is the requested MethodType. An exact mismatch is rejected here rather than
            // failing later inside invokeExact.
            if (!((CallSite) made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Requires a bootstrap that takes at least two arguments and whose first parameter is
            // a Lookup.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // identity over the type in args[2] converts the bootstrap result to that type, so a
            // result of the wrong type fails and is wrapped as BootstrapMethodError.
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the exception type picks the
         // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         // NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and any other
         // IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         // The cause is the original exception's cause when present, otherwise the exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
