// Stand-in for Fabric's ClientModInitializer: the client entry point the host calls once.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
