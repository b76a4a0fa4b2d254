// Stand-in for the bidding core's ChatPacketListener: the key of the server the host says it is on.
package de.dormefen.bidding.chat;

import org.jspecify.annotations.Nullable;

public final class ChatPacketListener {
    private static volatile @Nullable String serverKey;

    private ChatPacketListener() {}

    public static @Nullable String serverKey() {
        return serverKey;
    }

    /** Host: sets the server key on join, null when disconnected. */
    public static void setServerKey(@Nullable String key) {
        serverKey = key;
    }
}
