// Stand-in for Minecraft's SoundManager: keeps the playing instances, ticks the tickable ones each client
// tick (dropping stopped ones) and records plays and stops as ("sound", ...) lines.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.HostOutput;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
            return;
        }
        playing.add(sound);
        HostOutput.add("sound", String.format(Locale.ROOT, "client plays %s at %.1f,%.1f,%.1f volume %.2f pitch %.2f%s",
                sound.getLocation(), sound.getX(), sound.getY(), sound.getZ(), sound.getVolume(), sound.getPitch(), sound.isLooping() ? " looping" : ""));
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound)) {
            HostOutput.add("sound", "client stops " + sound.getLocation());
        }
    }

    public void stop() {
        List.copyOf(playing).forEach(this::stop);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    stop(sound);
                }
            } else if (!sound.isLooping()) {
                // A sound that is neither looping nor tickable counts as finished on the first
                // unpaused tick after play, unlike Minecraft, where it stays active until its
                // audio channel ends.
                playing.remove(sound);
            }
        }
    }

    // host: the instances playing now.
    public List<SoundInstance> getPlaying() {
        return List.copyOf(playing);
    }
}
