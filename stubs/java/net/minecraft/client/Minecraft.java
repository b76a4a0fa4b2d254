// Stand-in for Minecraft's client: the one instance with player, level, font, gui, options,
// connection, sound and texture managers, and a task queue the host runs each tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    /** GUI-scaled window size every screen is initialised with. */
    public static final int WINDOW_WIDTH = 640, WINDOW_HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    private @Nullable ClientPacketListener connection;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }

    public @Nullable ClientPacketListener getConnection() { return connection; }

    public void setConnection(@Nullable ClientPacketListener connection) { this.connection = connection; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Host: runs the tasks queued before this call (tasks they queue wait for the next call). */
    public void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }
}
