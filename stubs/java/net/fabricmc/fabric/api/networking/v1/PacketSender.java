// Stand-in for Fabric's PacketSender: only passed to JOIN listeners; no members are used.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
