/*
 * Sends a tab-complete packet of completion strings to a player on a v1_10_R1 server, reaching
 * server internals through method handles linked at runtime. Class initialisation decrypts a set
 * of member descriptions into members. Each invoke helper links its call site once through
 * bootstrap, caches it in a Linkage cell and then calls its target with exact types. Both send
 * methods walk the same chain: CraftPlayer to EntityPlayer to PlayerConnection, then the packet is
 * passed to the connection. The static arrays and Linkage.cells are shared by every instance.
 */
package me.Entity303.AntiPluginLookUp.Utils;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_10_R1.EntityPlayer;
import net.minecraft.server.v1_10_R1.Packet;
import net.minecraft.server.v1_10_R1.PacketPlayOutTabComplete;
import net.minecraft.server.v1_10_R1.PlayerConnection;

import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class TabCompleteSender_v1_10_R1 extends TabCompleteSender {
   /**
    * Field types, indexed by the third part of a field entry in members; only index 0 exists, so
    * any field entry must use index 0.
    */
   private static Class[] fieldTypes;
   /**
    * Six decrypted strings: index 0 is the entry separator, and indices 1 to 5 are copied into
    * members.
    */
   private static String[] decoded;
   /**
    * Set by readParts and set to null at the end of decodeStrings.
    */
   private static String[] encodedParts;
   /**
    * Five member entries, indexed by the numeric name string that each call site passes to
    * bootstrap, so "0" reads members[0].
    */
   private static String[] members;

   static {
      // The order matters. decodeStrings reads encodedParts and then clears it, and buildMembers
      // reads what decodeStrings produced.
      readParts();
      decodeStrings();
      buildMembers();
   }

   public TabCompleteSender_v1_10_R1(List<String> completions) {
      super(completions);
   }

   @Override
   public void sendTabComplete(Player player) {
      // The completion array comes from call site "0", which takes this sender and must return
      // String[].
      PacketPlayOutTabComplete packet = new PacketPlayOutTabComplete(invokeSender(this));
      // The innermost call runs first: site "1" turns the CraftPlayer into an EntityPlayer, site
      // "2" gives its PlayerConnection, and site "3" hands the packet to that connection. These
      // use cells 8, 7 and 6.
      invokeConnectionPacket2(invokeEntityPlayer2(invokeCraftPlayer2((CraftPlayer) player)), packet);
   }

   @Override
   public void sendTabComplete(Player player, String text) {
      // This path uses site "4" with the typed text, then cells 4, 3 and 2. So each send method
      // links its own call sites, even though both resolve the same member entries.
      PacketPlayOutTabComplete packet = new PacketPlayOutTabComplete(invokeSenderText(this, text));
      invokeConnectionPacket(invokeEntityPlayer(invokeCraftPlayer((CraftPlayer) player)), packet);
   }

   // The encrypted parts are held in this text, between the markers.
   private static void readParts() {
      String content = "\u00e4VFU/HUxvjUl1x37Atx4pYw==\u00f6IuYmf\u00f6vJGjmagcbaSG5WZmzLSOYWKaJF45wROtlCEBX/Pa93BYbGVvX5lqQ5sHl66YHz4dUcLJd41fx4EUWCv2s39YBzH4hv5AR0t/z6xFQcdCGV8JiiBP6nUmMAagUPaa5fjODtkxrOp0BkPD1ILvCPt0cl4sT3WFyOaa\u00f6aMUJT\u00f6HDM9SywGKjEMOl0iKAQoByMvDiUaNXQTfyxwajocQm8/CzoaNSNLDQEgPBEeHyAjADxJJj8RBhIvPgkrSWlzKSAWNXUIJx0kORcvFTV1FisBNz8XYQVwBVR+LBNrSgsdNTMRNyMtOxwrAXpgBCw=\u00f6sAZeN\u00fc";
      // The text between the first opening marker and the last closing marker, split on the
      // separator, yields six parts: three pairs of data and key.
      encodedParts = content.substring(content.indexOf("\u00e4") + 1, content.lastIndexOf("\u00fc")).split("\u00f6");
   }

   private static void decodeStrings() {
      // Each slot is filled from a data and key pair.
      decoded = new String[6];
      // decoded[0] is not copied into members. bootstrap uses it as the separator passed to
      // String.split, so it is read as a regular expression.
      decoded[0] = decodeAes(encodedParts[0], encodedParts[1]);
      // Parts 2 and 3 go to DES, and parts 4 and 5 go to the XOR decoder.
      decoded[1] = decodeDes(encodedParts[2], encodedParts[3]);
      decoded[2] = decodeXor(encodedParts[4], encodedParts[5]);
      // The last three entries take their data and keys inline rather than from encodedParts.
      decoded[3] = decodeAes("BTOJc7XqzpUEGgBYIvPeYvHDpdOjH0RW119kwqCOQ1IT9F6wk83rAIml7dQM1lTR17n4S0NHKnD4vbyyJJpWee+VQSC3tqN4S9K7bALDKMNI64JIlAb1ChNGLvHTpXNI0PyZxOIOuQ6iz6InH1qGJQ==",
            "HTVgp");
      decoded[4] = decodeBlowfish("HZoJLvcPOraGVHslyGlVnNoZzd6GOLarFlVT5pCy7hAyEB+bUq9PBr0sy0YXkXMjYJOn0TPns0+nZ5RLXlN5PINIYF8Vu+NbqVBBnqhYArYS967AKdfMGYTKUQqUJ36uyP+wECaW2eI=",
            "MhKkk");
      decoded[5] = decodeBlowfish("i+RxDBoE2h946NUYpuLo8+2XOXTol06jZrWxlf3nCj3o8zWprnVkjBLLX8zjn8aBN/kjoqgXGu5tC7e6r0gZPgRBbgXSUM84",
            "DDQBe");
      // A later call without readParts first would fail with a NullPointerException when it reads
      // encodedParts.
      encodedParts = null;
   }

   private static void buildMembers() {
      // The order is a mapping, not a copy: bootstrap name "0" reads members[0], which is
      // decoded[4], and name "4" reads decoded[1].
      members = new String[5];
      members[4] = decoded[1];
      members[1] = decoded[2];
      members[3] = decoded[3];
      members[0] = decoded[4];
      members[2] = decoded[5];
      fieldTypes = new Class[1];
      fieldTypes[0] = PlayerConnection.class;
   }

   /**
    * The key is the 16-byte MD5 digest of the key text's UTF-8 bytes. The cipher uses the
    * provider's default mode and padding for "Blowfish". Any failure is printed and null is
    * returned, so the problem only surfaces later, when bootstrap splits a null entry and the
    * NullPointerException becomes a BootstrapMethodError.
    */
   private static String decodeBlowfish(String data, String key) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("MD5")
               .digest(key.getBytes(StandardCharsets.UTF_8)), "Blowfish");
         Cipher cipher = Cipher.getInstance("Blowfish");
         cipher.init(Cipher.DECRYPT_MODE, keySpec);
         return new String(cipher.doFinal(Base64.getDecoder()
               .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   /**
    * The SHA-256 digest gives a 32-byte key, so this is AES with a 256-bit key in the provider's
    * default mode and padding. On failure it prints the error and returns null, like the other
    * decoders.
    */
   private static String decodeAes(String data, String key) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
               .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
         Cipher cipher = Cipher.getInstance("AES");
         cipher.init(Cipher.DECRYPT_MODE, keySpec);
         return new String(cipher.doFinal(Base64.getDecoder()
               .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   private static String decodeDes(String data, String key) {
      try {
         // DES needs an 8-byte key, so Arrays.copyOf keeps only the first 8 of the 16 MD5 bytes.
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5")
               .digest(key.getBytes(StandardCharsets.UTF_8)), 8), "DES");
         Cipher cipher = Cipher.getInstance("DES");
         cipher.init(Cipher.DECRYPT_MODE, keySpec);
         return new String(cipher.doFinal(Base64.getDecoder()
               .decode(data.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   /**
    * There is no try block here, so bad Base64 throws IllegalArgumentException out of the static
    * initializer, which the JVM reports as ExceptionInInitializerError.
    */
   private static String decodeXor(String data, String key) {
      data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      StringBuilder result = new StringBuilder();
      char[] keyChars = key.toCharArray();
      int keyIndex = 0;
      char[] chars = data.toCharArray();
      int length = chars.length;
      int i = 0;
      while (i < length) {
         char current = chars[i];
         // keyIndex always equals i, so the key repeats: with a five-character key, character 7 is
         // XORed with keyChars[2].
         result.append((char) (current ^ keyChars[keyIndex % keyChars.length]));
         keyIndex++;
         i++;
      }
      return String.valueOf(result);
   }

   // Each member entry holds owner class, member name, descriptor or field type index,
   // and a marker whose length selects the kind of handle.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
         throws IllegalAccessException, NoSuchMethodException {
      try {
         // The name is the entry index, so "3" selects members[3]. The entry is split with
         // decoded[0] used as a regular expression.
         String[] parts = members[Integer.parseInt(name)].split(decoded[0]);
         // Class.forName resolves the owner with this class's loader.
         Class<?> owner = Class.forName(parts[0]);
         String memberName = parts[1];
         MethodHandle handle = null;
         // The marker length selects the handle: 2 gives a virtual method, 0 or 1 a static method,
         // 3 an instance getter, 4 a static getter, 5 an instance setter, and anything longer a
         // static setter.
         int kind = parts[3].length();
         if (kind <= 2) {
            MethodType methodType = MethodType.fromMethodDescriptorString(parts[2],
                  TabCompleteSender_v1_10_R1.class.getClassLoader());
            if (kind == 2) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else {
               handle = lookup.findStatic(owner, memberName, methodType);
            }
         } else {
            // For field kinds, the third part is an index into fieldTypes rather than a
            // descriptor.
            Class fieldType = fieldTypes[Integer.parseInt(parts[2])];
            if (kind == 3) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 4) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else if (kind == 5) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }
         // A ConstantCallSite fixes the target, so every later invocation reuses the same handle.
         return new ConstantCallSite(handle);
      } catch (Exception exception) {
         // Every exception, including the declared checked ones and null or index errors from a
         // bad entry, leaves as a BootstrapMethodError.
         throw new BootstrapMethodError(exception);
      }
   }

   // Each call is linked once through the bootstrap method and cached in its cell.
   private static String[] invokeSenderText(TabCompleteSender_v1_10_R1 sender, String text) {
      // A null cell means this site has not been linked yet.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // A failed link is stored too, so later calls rethrow the same error from get instead
            // of running bootstrap again.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "4", senderTextType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact static type (TabCompleteSender_v1_10_R1, String)String[],
         // which Linkage.site has already checked against the target.
         return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(sender, text);
      } catch (Throwable thrown) {
         // pass rethrows the original throwable unchanged, checked or not; the throw keyword only
         // satisfies the compiler.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * The handle to bootstrap is itself cached in cell 1, a cell that no call site uses.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // MethodHandles.lookup() here belongs to this class, so it can find the private
            // bootstrap method.
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(TabCompleteSender_v1_10_R1.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // The reflective exception is converted so that the cell only ever holds a
            // LinkageError.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      // If the lookup failed, get rethrows the cached error on every call.
      return (MethodHandle) linked.get();
   }

   /**
    * This must match bootstrap's declared parameters exactly, or findStatic fails with
    * NoSuchMethodException.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType senderTextType() {
      Class<?>[] parameters = {TabCompleteSender_v1_10_R1.class, String.class};
      return MethodType.methodType(String[].class, parameters);
   }

   private static void invokeConnectionPacket(PlayerConnection connection, Packet packet) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // Site "3" resolves members[3]. Its handle must have exactly the type
            // (PlayerConnection, Packet)void, or site throws WrongMethodTypeException.
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "3", connectionPacketType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(connection, packet);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType connectionPacketType() {
      Class<?>[] parameters = {PlayerConnection.class, Packet.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static PlayerConnection invokeEntityPlayer(EntityPlayer entityPlayer) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            // Site "2" must yield a handle of type (EntityPlayer)PlayerConnection.
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2", entityPlayerType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (PlayerConnection) ((CallSite) linked.get()).getTarget().invokeExact(entityPlayer);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType entityPlayerType() {
      Class<?>[] parameters = {EntityPlayer.class};
      return MethodType.methodType(PlayerConnection.class, parameters);
   }

   private static EntityPlayer invokeCraftPlayer(CraftPlayer craftPlayer) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            // Site "1" must yield a handle of type (CraftPlayer)EntityPlayer.
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1", craftPlayerType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (EntityPlayer) ((CallSite) linked.get()).getTarget().invokeExact(craftPlayer);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType craftPlayerType() {
      Class<?>[] parameters = {CraftPlayer.class};
      return MethodType.methodType(EntityPlayer.class, parameters);
   }

   private static String[] invokeSender(TabCompleteSender_v1_10_R1 sender) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            // Site "0" reads members[0] and must take only the sender.
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "0", senderType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(sender);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType senderType() {
      Class<?>[] parameters = {TabCompleteSender_v1_10_R1.class};
      return MethodType.methodType(String[].class, parameters);
   }

   private static void invokeConnectionPacket2(PlayerConnection connection, Packet packet) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "3", connectionPacketType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(connection, packet);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static PlayerConnection invokeEntityPlayer2(EntityPlayer entityPlayer) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2", entityPlayerType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }
      try {
         return (PlayerConnection) ((CallSite) linked.get()).getTarget().invokeExact(entityPlayer);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static EntityPlayer invokeCraftPlayer2(CraftPlayer craftPlayer) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1", craftPlayerType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }
      try {
         return (EntityPlayer) ((CallSite) linked.get()).getTarget().invokeExact(craftPlayer);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Holds either a linked object or the LinkageError raised while linking, never rethrowing
    * anything else.
    */
   private static final class Linkage {
      /**
       * Nine cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 8 each hold one call
       * site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only the first thread to store wins; a thread that loses the race gets the winner's
         // entry back, so all callers share a single site or error.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments[2] is the expected MethodType, so the site is rejected unless its target type
       * equals it exactly.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is. Otherwise the default
         // IncompatibleClassChangeError is replaced by a more specific error, for example
         // NoSuchMethodException becomes NoSuchMethodError with the same message.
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
         // The cause is the original exception's cause when there is one, else the exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased, so it is not checked at run time. At the call sites T is
         // inferred as RuntimeException, which lets checked throwables escape without a throws
         // clause.
         throw (T) thrown;
      }
   }
}
