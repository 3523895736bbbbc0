// Part of the host launcher (not a stand-in of any product): an entity of another mod's stand-in that tells the
// `entities` line the state a job changes (motion, attitude, damage, ...), which Minecraft's own entity does not show.
package host;

public interface HostDescribed {
    String hostDescription();
}
