// Stand-in for Minecraft's SoundManager: plays nothing; prints each sound as "[sound] <id> pitch <p> volume <v>"
// and keeps the list of played sounds for the host.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new CopyOnWriteArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        System.out.println("[sound] " + sound.sound().location() + " pitch " + sound.pitch() + " volume " + sound.volume());
    }

    public List<SoundInstance> played() { return played; }
}
