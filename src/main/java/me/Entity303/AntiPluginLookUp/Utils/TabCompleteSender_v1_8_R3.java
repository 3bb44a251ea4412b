/*
 * Sends a tab-completion packet to a player on a server built against the 1_8_R3 classes. It
 * reaches every server and helper member through call sites that are linked on first use, not
 * through direct calls. The static initializer builds the numbers, parts, strings and linkNames
 * arrays, in that order, and each step reads the arrays before it. Each call helper links its site
 * once through bootstrap and stores the result, or the linkage error, in its own Linkage cell.
 * Later calls reuse that cell.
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

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayOutTabComplete;
import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class TabCompleteSender_v1_8_R3 extends TabCompleteSender {
    /**
     * Index table in which every entry equals its own index except positions 2 and 3, which are
     * swapped. So numbers[2] is 3 and numbers[3] is 2, and every lookup through this table must
     * keep that in mind.
     */
    private static int[] numbers;
    /**
     * Holds the split payload pairs only while the class initializes. initStrings clears it
     * afterwards.
     */
    private static String[] parts;
    /**
     * Six decoded values. Entry 0 is the field separator that bootstrap splits on.
     */
    private static String[] strings;
    /**
     * Five link descriptions, indexed by the numeric call-site name that each helper passes to
     * bootstrap.
     */
    private static String[] linkNames;
    /**
     * Field types that getter and setter links select by index.
     */
    private static Class[] linkTypes;

    public TabCompleteSender_v1_8_R3(final List<String> tabCompletions) {
        super(tabCompletions);
    }

    private static void initNumbers() {
        (numbers = new int[9])[0] = 0;
        numbers[1] = 1;
        numbers[2] = 3;
        numbers[3] = 2;
        numbers[4] = 4;
        numbers[5] = 5;
        numbers[6] = 6;
        numbers[7] = 7;
        numbers[8] = 8;
    }

    private static void initParts() {
        final String content = "\u00e4KDDfowiHTLQ=\u00f6qldJc\u00f6fZ6eBzjRc0MyiUNUINENhDuI0tJbX8KxEJt/6oaxHZsFUIFCYY2rwliA22ecnDcsLY+6lnB05dqGrqbLex1azZVt1LVt9zAH2/LkTgGG49TsRskiOQz9iPzKxHmOX+et2PfYeMx4UWs=\u00f6Thlfq\u00f67x2bz3RygQ6piinJ+ack/4InDgDLAjsu6FZ/PBLUZixdwPePyzrwxcPaK1GfvCf9JEY5ST7a45goTLSIkhjdeb06hJNbNcoacuHzsHSEZcR15u2WlXJbkJSd4p7w50BjLozzfFwIs4T/qnw/4D+kuWiHwUHBbltA\u00f6CdXhG\u00f6npV6qLgqpVIq3n6b8cX0ehtsmGF9dZJ+LNiGDOxuM20+l6f3sLvxLv8SrsSTAaWMCry+7sGHWzLdtDYe6zsKw4kt3Ksc2M4hLt+buZQ8ByK7dq+jBWxZYFZWNVEteMd9tbtJz7p4COM=\u00f6PDMJO\u00fc";
        // The start index is moved past the first marker character by numbers[1], which is 1. The
        // end stops before the last marker, and the rest is cut on the separator character into
        // eight pieces, read in pairs of text and password.
        parts = content.substring(content.indexOf("\u00e4") + numbers[1], content.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static void initStrings() {
        // Because numbers[2] and numbers[3] are swapped, strings[1] comes from parts 2 and 3,
        // strings[2] from parts 4 and 5, and strings[3] from parts 6 and 7. A failed decode leaves
        // a null entry here rather than stopping initialization.
        strings = new String[numbers[6]];
        strings[numbers[0]] = decodeBlowfish(parts[numbers[0]], parts[numbers[1]]);
        strings[numbers[1]] = decodeBlowfish(parts[numbers[3]], parts[numbers[2]]);
        strings[numbers[3]] = decodeDes(parts[numbers[4]], parts[numbers[5]]);
        strings[numbers[2]] = decodeDes(parts[numbers[6]], parts[numbers[7]]);
        strings[numbers[4]] = decodeBlowfish("r+fU6vuxdkAwevp7NKUsxl0SRuGcSmypMja6yzL+iiJOLSuRvkRAaKWKAEdt3lvyviFvwE+4h9qa6sDqImJ12y0Ma1ipkSkf", "awjBY");
        strings[numbers[5]] = decodeBlowfish("UG1VjZSd3B6z329eW1Qve/5A1xsDdMoef6S73QxloKRWqewtA6srC/fMdgVrkTcbbe4OtQ8hrOzJKZd54MvzmO+6q03bloUB/RosqK1MqgE6ka02L00foUhS7BTR4eh1nKB+0u2lVVJBp6TKpEXPzw==", "aivtt");
        // After this, parts is null, so running initStrings a second time would throw a
        // NullPointerException.
        parts = null;
    }

    private static void initLinkNames() {
        (linkNames = new String[numbers[5]])[numbers[0]] = strings[numbers[1]];
        linkNames[numbers[4]] = strings[numbers[3]];
        linkNames[numbers[2]] = strings[numbers[2]];
        linkNames[numbers[3]] = strings[numbers[4]];
        linkNames[numbers[1]] = strings[numbers[5]];
        (linkTypes = new Class[numbers[1]])[numbers[0]] = PlayerConnection.class;
    }

	// Bootstrap: resolves an encoded member reference (class, name, descriptor, kind) into a call site
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String invokeDynamicName, MethodType methodType) throws IllegalAccessException, NoSuchMethodException{
		try{
			// A link name splits on the separator in strings[0] into four fields: a class name, a
			// member name, a third field and a kind token. For methods the third field is a
			// method descriptor. For fields it is an index into linkTypes.
			final String[] split = linkNames[Integer.parseInt(invokeDynamicName)].split(strings[numbers[0]]);
			// Class.forName(String) resolves the name with the class loader that defined this
			// class.
			Class<?> clazz = Class.forName(split[numbers[0]]);
			String fieldOrMethodName = split[numbers[1]];
			MethodHandle methodHandle = null;
			// The kind is the length of the fourth token, not its text. Length 2 means a virtual
			// method, and a length below 2 means a static method. Length 3 means an instance
			// getter, 4 a static getter, 5 an instance setter, and any other length a static
			// setter.
			int type = split[numbers[2]].length();
			if (lessOrEqual(type, numbers[3])) {
				// Class names in the descriptor are resolved with this class's loader. A name it
				// cannot see makes the lookup fail into the catch below.
				MethodType methodType1 = MethodType.fromMethodDescriptorString(split[numbers[3]], TabCompleteSender_v1_8_R3.class.getClassLoader());
				if (equal(type, numbers[3]))
					methodHandle = lookup.findVirtual(clazz, fieldOrMethodName, methodType1);
				else
					methodHandle = lookup.findStatic(clazz, fieldOrMethodName, methodType1);
			}else{
				// Field kinds look up their type here. linkTypes holds only PlayerConnection at
				// index 0, so any other index throws into the catch below.
				Class<?> fieldType = linkTypes[Integer.parseInt(split[numbers[3]])];
				if (equal(type, numbers[2]))
					methodHandle = lookup.findGetter(clazz, fieldOrMethodName, fieldType);
				else if (equal(type, numbers[4]))
					methodHandle = lookup.findStaticGetter(clazz, fieldOrMethodName, fieldType);
				else if (equal(type, numbers[5]))
					methodHandle = lookup.findSetter(clazz, fieldOrMethodName, fieldType);
				else
					methodHandle = lookup.findStaticSetter(clazz, fieldOrMethodName, fieldType);
			}
			// The target of a ConstantCallSite can never change. Together with the Linkage cache,
			// each cell normally runs this bootstrap only once.
			return new ConstantCallSite(methodHandle);
		}catch (Exception e){
			// The failure reaches callers as the cause of a BootstrapMethodError, cached for that cell.
			throw new BootstrapMethodError(e);
		}
	}

    /**
     * The password's 16-byte MD5 digest is cut to numbers[8], which is 8 bytes, to fit a DES key.
     * numbers[3] is 2, the value of Cipher.DECRYPT_MODE. The input is Base64-decoded before
     * decryption, and any failure prints a stack trace and returns null.
     */
    private static String decodeDes(final String original, final String pass) {
        try {
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(pass.getBytes(StandardCharsets.UTF_8)), numbers[8]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(numbers[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(original.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike decodeDes, the full 16-byte MD5 digest is used as the Blowfish key. The other steps
     * and the null result on failure are the same.
     */
    private static String decodeBlowfish(final String original, final String pass) {
        try {
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(pass.getBytes(StandardCharsets.UTF_8)), "Blowfish");
            final Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(numbers[3], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(original.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The bootstrap kind checks go through these two plain comparisons.
     */
    private static boolean lessOrEqual(final int i, final int j) {
        return i <= j;
    }

    private static boolean equal(final int i, final int j) {
        return i == j;
    }

    static {
        // The order is required: initParts reads numbers, initStrings reads parts, and
        // initLinkNames reads strings. bootstrap needs all of them filled before any call site
        // links.
        initNumbers();
        initParts();
        initStrings();
        initLinkNames();
    }

	/**
	 * The cast throws ClassCastException for any Player that is not a CraftPlayer. The chain turns
	 * the player into an EntityPlayer, then into its PlayerConnection, and sends the packet built
	 * from the String[] that the completions site returns.
	 */
	@Override
	public void sendTabComplete(Player player) {
		final PacketPlayOutTabComplete packetPlayOutTabComplete = new PacketPlayOutTabComplete(tabCompletions$0(this));
		sendPacket$1(getConnection$2(getHandle$3((CraftPlayer)player)), packetPlayOutTabComplete);
	}

	/**
	 * Same chain as the single-argument overload, but the completions site also receives the
	 * cursor. Its cells are separate, 5 to 8, so each overload links on its own.
	 */
	@Override
	public void sendTabComplete(Player player, final String cursor) {
		final PacketPlayOutTabComplete packetPlayOutTabComplete = new PacketPlayOutTabComplete(tabCompletions$4(this, cursor));
		sendPacket$5(getConnection$6(getHandle$7((CraftPlayer)player)), packetPlayOutTabComplete);
	}

	// Caches each lazily linked call site (or its linkage failure) per cell
	private static final class Linkage {
		/**
		 * Nine slots. Slot 1 caches the bootstrap handle, and each call helper owns one of the
		 * others.
		 */
		static final AtomicReferenceArray<Linkage> cells= new AtomicReferenceArray<>(9);
		/**
		 * On success, a CallSite or the bootstrap MethodHandle. When error is set, it is null.
		 */
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error){
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first thread to store a cell wins the compareAndSet. Reading back the stored
		 * entry makes racing threads use the same link, even if they linked separately.
		 */
		static Linkage keep(final int i, final Object value, final LinkageError error){
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}

		/**
		 * A stored linkage error is thrown again on every call, so a failed site never retries.
		 */
		Object get(){
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * The args are the lookup, the call-site name and the expected MethodType, in that order,
		 * matching bootstrapType.
		 */
		static Object link(final MethodHandle bootstrapMethod, final Object... args){
			try{
				Object value = bootstrapMethod.invokeWithArguments(args);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				// Invoking through invokeExact needs the exact type, so a target whose type
				// differs even in its receiver class is rejected here. For example, a virtual
				// method found on a subclass would not match.
				if (!((CallSite)value).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return value;
			}catch (Error e){
				// Errors, including the BootstrapMethodError that bootstrap itself throws, pass
				// through unchanged. Only checked or runtime throwables get wrapped.
				throw e;
			}catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle bootstrapMethod, final Object... args){
			try {
				if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
			}catch (Error e){
				throw e;
			}catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * An existing LinkageError cause is returned as is. Otherwise the reflective exception is
		 * mapped to its matching error type, with IncompatibleClassChangeError as the fallback.
		 */
		static LinkageError toError(final ReflectiveOperationException roe){
			if (roe.getCause() instanceof LinkageError){
				return (LinkageError)roe.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException)
				error = new IllegalAccessError(roe.getMessage());
			if (roe instanceof NoSuchMethodException)
				error = new NoSuchMethodError(roe.getMessage());
			if (roe instanceof NoSuchFieldException)
				error = new NoSuchFieldError(roe.getMessage());
			// The cause chain points at the root cause when there is one, otherwise at the
			// reflective exception itself.
			error.initCause(roe.getCause() == null ? roe : roe.getCause());
			return error;
		}

		/**
		 * The unchecked cast lets a checked Throwable escape without a throws clause. Declaring a
		 * RuntimeException return lets callers write throw, so the compiler sees the path end.
		 */
		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
			throw (T)t;
		}
	}
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class});
	}
	private static MethodHandle bootstrapHandle() {
		// The bootstrap handle is looked up once and cached in cell 1. A lookup failure is
		// converted by toError, stored, and thrown by get on every later call.
		Linkage link = Linkage.cells.get(1);
		if (link == null)
			try{
				// This resolves the bootstrap method above. Its signature has to match
				// bootstrapType exactly.
				link = Linkage.keep(1, MethodHandles.lookup().findStatic(TabCompleteSender_v1_8_R3.class, "bootstrap", bootstrapType()), null);
			}catch (ReflectiveOperationException roe){
				link = Linkage.keep(1, null, Linkage.toError(roe));
			}catch (LinkageError linkageError){
				link = Linkage.keep(1, null, linkageError);
			}
		// Throws the stored error if resolving failed.
		return (MethodHandle)link.get();
	}

	private static MethodType tabCompletionsType() {
		return MethodType.methodType(String[].class, new Class[]{
			TabCompleteSender_v1_8_R3.class
		});
	}

	/**
	 * Call-site type: (TabCompleteSender_v1_8_R3)String[]. The instance is passed as the first
	 * argument.
	 */
	private static String[] tabCompletions$0(TabCompleteSender_v1_8_R3 instance){
		Linkage link = Linkage.cells.get(0);
		if (link == null)
			try{
				// The name "0" selects linkNames[0] in bootstrap.
				link = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "0", tabCompletionsType()), null);
			}catch (LinkageError e){
				link = Linkage.keep(0, null, e);
			}
		try {
			// invokeExact matches the static types of the call exactly, so the cast to String[] is
			// part of the invocation type and must not be removed.
			return (String[])((CallSite)link.get()).getTarget().invokeExact(instance);
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

	private static MethodType sendPacketType() {
		return MethodType.methodType(void.class, new Class[] {PlayerConnection.class, Packet.class});
	}

	/**
	 * Call-site type: (PlayerConnection, Packet)void, cached in cell 2.
	 */
	private static void sendPacket$1(PlayerConnection instance, Packet packet){
		Linkage link = Linkage.cells.get(2);
		if (link == null)
			try{
				// The name "3" selects linkNames[3].
				link = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "3", sendPacketType()), null);
			}catch(LinkageError e) {
				link = Linkage.keep(2, null, e);
			}
		try {
			((CallSite)link.get()).getTarget().invokeExact(instance, packet);
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

	private static MethodType connectionType() {
		return MethodType.methodType(PlayerConnection.class, new Class[] {EntityPlayer.class});
	}

	/**
	 * Call-site type: (EntityPlayer)PlayerConnection, cached in cell 3.
	 */
	private static PlayerConnection getConnection$2(EntityPlayer instance){
		Linkage link = Linkage.cells.get(3);
		if (link == null)
			try{
				// The name "2" selects linkNames[2].
				link = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "2", connectionType()), null);
			}catch(LinkageError e) {
				link = Linkage.keep(3, null, e);
			}
		try {
			return ((PlayerConnection)((CallSite)link.get()).getTarget().invokeExact(instance));
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}
	private static MethodType handleType() {
		return MethodType.methodType(EntityPlayer.class, new Class[] {CraftPlayer.class});
	}

	/**
	 * Call-site type: (CraftPlayer)EntityPlayer, cached in cell 4.
	 */
	private static EntityPlayer getHandle$3(CraftPlayer instance){
		Linkage link = Linkage.cells.get(4);
		if (link == null)
			try{
				// The name "1" selects linkNames[1].
				link = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "1", handleType()), null);
			}catch(LinkageError e) {
				link = Linkage.keep(4, null, e);
			}
		try {
			return ((EntityPlayer)((CallSite)link.get()).getTarget().invokeExact(instance));
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

	private static MethodType tabCompletionsWithArgType() {
		return MethodType.methodType(String[].class, new Class[] {TabCompleteSender_v1_8_R3.class, String.class});
	}

	/**
	 * Call-site type: (TabCompleteSender_v1_8_R3, String)String[], cached in cell 5.
	 */
	private static String[] tabCompletions$4(TabCompleteSender_v1_8_R3 instance, String currentCursor){
		Linkage link = Linkage.cells.get(5);
		if (link == null)
			try{
				// The name "4" selects linkNames[4].
				link = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "4", tabCompletionsWithArgType()), null);
			}catch(LinkageError e) {
				link = Linkage.keep(5, null, e);
			}
		try {
			return ((String[])((CallSite)link.get()).getTarget().invokeExact(instance, currentCursor));
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

	/**
	 * Uses the same link name and type as sendPacket$1, but its own cell 6, so this path links
	 * independently.
	 */
	private static void sendPacket$5(PlayerConnection instance, Packet packet){
		Linkage link = Linkage.cells.get(6);
		if (link == null)
			try{
				link = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "3", sendPacketType()), null);
			}catch(LinkageError e) {
				link = Linkage.keep(6, null, e);
			}
		try {
			((CallSite)link.get()).getTarget().invokeExact(instance, packet);
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

	/**
	 * Same link as getConnection$2, cached separately in cell 7.
	 */
	private static PlayerConnection getConnection$6(EntityPlayer instance){
		Linkage link = Linkage.cells.get(7);
		if (link == null)
			try{
				link = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "2", connectionType()), null);
			}catch(LinkageError e) {
				link = Linkage.keep(7, null, e);
			}
		try {
			return ((PlayerConnection)((CallSite)link.get()).getTarget().invokeExact(instance));
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

	/**
	 * Same link as getHandle$3, cached separately in cell 8.
	 */
	private static EntityPlayer getHandle$7(CraftPlayer instance){
		Linkage link = Linkage.cells.get(8);
		if (link == null)
			try{
				link = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "1", handleType()), null);
			}catch(LinkageError e) {
				link = Linkage.keep(8, null, e);
			}
		try {
			return ((EntityPlayer)((CallSite)link.get()).getTarget().invokeExact(instance));
		}catch (Throwable t) {
			throw Linkage.rethrow(t);
		}
	}

}
