// Stand-in for the Minecraft server's own classes, not the server: only what this plugin, the example host and the tests call.
package net.minecraft.server.v1_8_R3;

public interface Packet<T> {
}
