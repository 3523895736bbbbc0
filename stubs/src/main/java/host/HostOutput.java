// Part of the host launcher (not a stand-in of any product): the record of what the player would
// see. Stand-ins add lines here (chat, action bar, sounds, particles, screens, block and entity
// changes, advancements); the launcher prints and drains them after each input line, tests read them.
package host;

import java.util.ArrayList;
import java.util.List;

public final class HostOutput {
    private static final List<String> LINES = new ArrayList<>();

    private HostOutput() {
    }

    /** Records one line under a category such as "chat", "actionbar", "sound", "block", "entity". */
    public static synchronized void add(String category, String text) {
        LINES.add("[" + category + "] " + text);
    }

    /** Returns every line recorded since the last drain and forgets them. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
