/*
 * Sends a tab-completion packet to a player through the v1_11_R1 server classes. Each step runs
 * through a method handle rather than a direct call: reading the completions, reaching the
 * player's EntityPlayer, getting its PlayerConnection and sending the packet. The handles are
 * described by strings that the static initializer decrypts from embedded text. link resolves each
 * descriptor slot through bootstrap on first use and caches the site, or its failure, in
 * callSites.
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

import net.minecraft.server.v1_11_R1.EntityPlayer;
import net.minecraft.server.v1_11_R1.Packet;
import net.minecraft.server.v1_11_R1.PacketPlayOutTabComplete;
import net.minecraft.server.v1_11_R1.PlayerConnection;

import org.bukkit.craftbukkit.v1_11_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class TabCompleteSender_v1_11_R1 extends TabCompleteSender{


    /**
     * Builds the packet from completions obtained through slot 0, reaches the connection through
     * slots 1 and 2, and sends the packet through slot 3. The cast to CraftPlayer throws
     * ClassCastException for any other Player implementation.
     */
    @Override
    public void sendTabComplete(Player player) {
        PacketPlayOutTabComplete tabComplete = new PacketPlayOutTabComplete(getCompletions(this));
        sendPacket(getConnection(getHandle((CraftPlayer)player)),tabComplete);
    }

    /**
     * Same chain as above, except the completions come from slot 4, whose handle also receives
     * args.
     */
    @Override
    public void sendTabComplete(Player player, String args) {
        PacketPlayOutTabComplete tabComplete = new PacketPlayOutTabComplete(getCompletions(this,args));
        sendPacket(getConnection(getHandle((CraftPlayer)player)),tabComplete);
    }

    public TabCompleteSender_v1_11_R1(List<String> completions) {
        super(completions);
    }

    /**
     * Small index constants filled by initInts. Each value equals its index except ints[2]=3 and
     * ints[3]=2; for example, ints[8]=1<<3=8.
     */
    private static int[] ints;
    /**
     * Decrypted strings: names[0] is the separator used to split descriptors, and names[1] to
     * names[5] become the five descriptors.
     */
    private static String[] names;
    /**
     * Indexed by the cell number passed to link. Each entry splits into a class name, a member
     * name, a method descriptor or classes index, and a kind.
     */
    private static String[] descriptors;
    /**
     * The eight pieces of the embedded text, in pairs of encoded text and key. The reference is
     * cleared once initNames has used them.
     */
    private static String[] parts;
    /**
     * Field types for getter and setter descriptors, chosen by the numeric third piece; only
     * classes[0] is set.
     */
    private static Class[] classes;

    // Linked call sites (or the link error) per descriptor index
    private static final AtomicReferenceArray<Object> callSites = new AtomicReferenceArray<>(5);

    static {
        // These calls must stay in this order, because each one indexes arrays filled by the ones
        // before it. Reordering them would touch a null array and fail class initialization with
        // ExceptionInInitializerError.
        initInts();
        initParts();
        initNames();
        initDescriptors();
    }

    /**
     * Traced with the ints values: descriptors[2]=names[1], [3]=names[2], [0]=names[3],
     * [4]=names[4] and [1]=names[5]. All five slots are filled, one per cell of callSites.
     */
    private static void initDescriptors() {
        descriptors = new String[ints[5]];
        descriptors[ints[3]] = names[ints[1]];
        descriptors[ints[2]] = names[ints[3]];
        descriptors[ints[0]] = names[ints[2]];
        descriptors[ints[4]] = names[ints[4]];
        descriptors[ints[1]] = names[ints[5]];
        // classes has one slot, so a field descriptor whose index piece is not 0 throws
        // ArrayIndexOutOfBoundsException, which bootstrap turns into a BootstrapMethodError.
        classes = new Class[ints[1]];
        classes[ints[0]] = PlayerConnection.class;
    }

    // Resolves a method or field handle from the descriptor selected by name; the length of the
    // kind part picks virtual/static method or getter/setter
    private static CallSite bootstrap(MethodHandles.Lookup callerLookup, String name, MethodType type)
            throws NoSuchMethodException, IllegalAccessException {
        try {
            // name is the slot number as text; it must parse as an int and lie between 0 and 4.
            int i = Integer.parseInt(name);
            // names[0] is the separator. The pieces are class name, member name, either a method
            // descriptor or an index into classes, and then the kind.
            String[] split = descriptors[i].split(names[ints[0]]);
            Class<?> targetClass = Class.forName(split[ints[0]]);
            String targetName = split[ints[1]];
            MethodHandle mh = null;
            // Only the length of the kind piece is used. With ints substituted: length 2 means
            // virtual method, below 2 static method, 3 getter, 4 static getter, 5 setter, and
            // anything longer static setter.
            int len = split[ints[2]].length();
            if (isLessOrEqual(len, ints[3])) {
                // Type names in the method descriptor are resolved with this class's loader.
                MethodType methodType = MethodType.fromMethodDescriptorString(split[ints[3]], TabCompleteSender_v1_11_R1.class.getClassLoader());
                if (isEqual(len, ints[3])) {
                    mh = callerLookup.findVirtual(targetClass, targetName, methodType);
                } else {
                    mh = callerLookup.findStatic(targetClass, targetName, methodType);
                }
            } else {
                Class<?> targetType = classes[Integer.parseInt(split[ints[3]])];
                if (isEqual(len, ints[2])) {
                    mh = callerLookup.findGetter(targetClass, targetName, targetType);
                } else if (isEqual(len, ints[4])) {
                    mh = callerLookup.findStaticGetter(targetClass, targetName, targetType);
                } else if (isEqual(len, ints[5])) {
                    mh = callerLookup.findSetter(targetClass, targetName, targetType);
                } else {
                    mh = callerLookup.findStaticSetter(targetClass, targetName, targetType);
                }
            }
            // A ConstantCallSite keeps its target fixed, so the site cached by link always invokes
            // the same handle.
            return new ConstantCallSite(mh);
        } catch (Exception ex) {
            // Any resolution failure reaches the caller as the cause of a BootstrapMethodError.
            throw new BootstrapMethodError(ex);
        }
    }

    // Links a call site once; a link failure is kept and thrown again on later calls
    private static CallSite link(String name, MethodType type) {
        // Only cells 0 to 4 exist; any other number throws ArrayIndexOutOfBoundsException before
        // anything is cached.
        int cell = Integer.parseInt(name);
        Object linked = callSites.get(cell);
        if (linked == null) {
            try {
                CallSite site = bootstrap(MethodHandles.lookup(), name, type);
                // The callers use invokeExact, which needs the handle's type to match exactly. A
                // mismatch becomes a BootstrapMethodError, which is a LinkageError, so it is
                // caught below and cached like any other failure.
                if (!site.getTarget().type().equals(type)) {
                    throw new BootstrapMethodError(new WrongMethodTypeException());
                }
                linked = site;
            } catch (ReflectiveOperationException ex) {
                linked = new BootstrapMethodError(ex);
            } catch (LinkageError error) {
                linked = error;
            }
            // If two threads link the same cell at once, only the first result is stored.
            // Rereading the cell makes both threads return that same site or throw that same
            // error.
            callSites.compareAndSet(cell, null, linked);
            linked = callSites.get(cell);
        }
        // A cached failure is rethrown on every call, so a slot that failed never retries the
        // lookup.
        if (linked instanceof LinkageError) {
            throw (LinkageError) linked;
        }
        return (CallSite) linked;
    }

    /**
     * T is inferred as RuntimeException at each call, so checked Throwables from invokeExact pass
     * through unwrapped. The RuntimeException return type only lets callers write throw before the
     * call; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static void initInts() {
        ints = new int[9];
        // 2 & 1 is 0, so ints[0] is 0.
        ints[0] = (1 << 1) & (1 << 0);
        ints[1] = (1 << 0);
        ints[2] = (1 << 1) + (1 << 0);
        ints[3] = (1 << 1);
        ints[4] = (1 << 0) << (1 << 1);
        ints[5] = ((1 << 1) << (1 << 0)) + (1 << 0);
        ints[6] = ((1 << 1) + (1 << 0)) << (1 << 0);
        ints[7] = ((1 << 0) << ((1 << 1) + (1 << 0))) - (1 << 0);
        ints[8] = (1 << 0) << ((1 << 1) + (1 << 0));
    }

    private static void initNames() {
        // A failed decryption leaves null in its slot. That null surfaces later as a
        // BootstrapMethodError, when bootstrap splits that descriptor or splits by a null
        // separator.
        names = new String[ints[6]];
        names[ints[0] ] = decryptAes(parts[ints[0]], parts[ints[1]]);
        names[ints[1] ] = xorDecode(parts[ints[3]], parts[ints[2]]);
        names[ints[3] ] = decryptDes(parts[ints[4]], parts[ints[5]]);
        names[ints[2] ] = xorDecode(parts[ints[6]], parts[ints[7]]);
        names[ints[4]] = decryptDes("p5pOH1krOoXUCG92d/e69ZzrVH4s5xlZTFUjaJrqT1cnlbaQMUu1nqJJPYe2OFkgUDoXPN5VvnUoSec8HSSulAh7HyEpzqRYuwf+fuW30Yw6fx9SKruKleHen6JJ9ruDu7vjm5bM6asg5ccoGVZFxEVjjM9SbzLa", "UNiGV");
        names[ints[5]] = decryptDes("Wczm7MPSJsfz0xwlayd9BP4bFfsOVdDPMxi3L5fZMtNc68KgNY+jOlAoaAjkSIOzcgUJG/4UiAzGUrpwVsCLqFasHCiXPvukWMaxF2x1ePnSKVpk6HXww7dWfU1yGmmmTmVpZxqBjiEE1B3dkCGrCg==", "fisCo");
        // The parts are no longer needed once the names are built, so the reference is dropped.
        parts = null;
    }

    // The encoded parts are held in the text below, between the markers
    private static void initParts() {
        String content = "äHxesvazmHgJyOuh+TL2rdg==ögopENöLwwCdBwoBxM5AyAPAnQCJBsAPwNvH0cFQHA2JGtfBAcCMwU4ORo7CCQbTCodIBATKDIuBxg/EjUAGTRLcVMXOBI=öAivZqöV1lu1VCip+17UJdvdvstudlzVifUgY7eAny8qeNr5MrczHhzBsmgx1hPo3KvAdxJhhKepKxX+6w/zUpCY7WwGcL/D4/SvHnfI9LwkFeinpNhUVcvXL8pGVkrnMPVUuiCMcqcEtPJicY=örbGLSöJzNjNg8+PzkKUnplYzIPPj8dHxQtPyM/DiU9GANPHyIkHxJkAiwRIiU7PR8EPjMeFg8uMz8sF3sJfEI+GGd3FAQ+FSIeDCs4KQBbYn8WPwsrICxcDSs4KlwyPiQkHQZxbCwRöJVMsaü";
        // Keeps the text after the first ä and before the last ü. Splitting that on ö yields the
        // eight parts.
        content = content.substring(content.indexOf("ä") + ints[1], content.lastIndexOf("ü"));
        parts = content.split("ö");
    }

    private static String decryptAes(String encodedText, String key) {
        try {
            // SHA-256 gives 32 bytes, so the key is AES-256. The mode ints[3] is 2, the value of
            // Cipher.DECRYPT_MODE, and the input is Base64-decoded before decryption.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(digest, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(ints[3], secretKey);
            byte[] decodedText = Base64.getDecoder().decode(
                    encodedText.getBytes(StandardCharsets.UTF_8));
            byte[] plainText = cipher.doFinal(decodedText);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // On any failure the stack trace is printed and null is returned. Class initialization
            // continues, and the error shows only when the affected slot is linked.
            ex.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(String encodedText, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    key.getBytes(StandardCharsets.UTF_8));
            // MD5 yields 16 bytes; the copy keeps the first ints[8]=8, the key length DES expects.
            digest = Arrays.copyOf(digest, ints[8]);
            SecretKeySpec secretKey = new SecretKeySpec(digest, "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(ints[3], secretKey);
            byte[] decodedText = Base64.getDecoder().decode(
                    encodedText.getBytes(StandardCharsets.UTF_8));
            byte[] plainText = cipher.doFinal(decodedText);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static String xorDecode(String encoded, String key) {
        encoded = new String(Base64.getDecoder().decode(
                encoded.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        int j = ints[0];
        char[] keyChars = key.toCharArray();
        for (int i = 0, length = encoded.toCharArray().length; isLess(i, length); i++) {
            // Each decoded char is XORed with the key char at the same position modulo the key
            // length. With a five-char key, char 7 uses keyChars[2].
            decoded.append((char) (encoded.toCharArray()[i] ^ keyChars[j % keyChars.length]));
            j++;
        }
        return String.valueOf(decoded);
    }

    private static boolean isEqual(int num1, int num2) {
        return num1 == num2;
    }

    private static boolean isLessOrEqual(int num1, int num2) {
        return num1 <= num2;
    }

    private static boolean isLess(int num1, int num2) {
        return num1 < num2;
    }

    /**
     * Cell 0 must resolve to a handle typed (TabCompleteSender_v1_11_R1)String[]. The String[]
     * cast is part of the signature invokeExact checks, so changing it would throw
     * WrongMethodTypeException.
     */
    private static String[] getCompletions(TabCompleteSender_v1_11_R1 sender) {
        try {
            return (String[]) link("0",
                    MethodType.methodType(String[].class, TabCompleteSender_v1_11_R1.class))
                    .getTarget().invokeExact(sender);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Cell 4 follows the same pattern with an added String argument.
     */
    private static String[] getCompletions(TabCompleteSender_v1_11_R1 sender, String args) {
        try {
            return (String[]) link("4",
                    MethodType.methodType(String[].class, TabCompleteSender_v1_11_R1.class, String.class))
                    .getTarget().invokeExact(sender, args);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Cell 1 must take a CraftPlayer and return an EntityPlayer.
     */
    private static EntityPlayer getHandle(CraftPlayer player) {
        try {
            return (EntityPlayer) link("1",
                    MethodType.methodType(EntityPlayer.class, CraftPlayer.class))
                    .getTarget().invokeExact(player);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Cell 2 must take an EntityPlayer and return a PlayerConnection.
     */
    private static PlayerConnection getConnection(EntityPlayer player) {
        try {
            return (PlayerConnection) link("2",
                    MethodType.methodType(PlayerConnection.class, EntityPlayer.class))
                    .getTarget().invokeExact(player);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Cell 3 takes the connection and a Packet and returns void. The parameter must stay typed as
     * Packet rather than the concrete packet class, or the exact type check fails.
     */
    private static void sendPacket(PlayerConnection connection, Packet<?> packet) {
        try {
            link("3",
                    MethodType.methodType(void.class, PlayerConnection.class, Packet.class))
                    .getTarget().invokeExact(connection, packet);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }
}
