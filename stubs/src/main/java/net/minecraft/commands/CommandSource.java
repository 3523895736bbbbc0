// Stand-in for Minecraft's CommandSource: where command feedback goes.
package net.minecraft.commands;

import host.HostOutput;
import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { }
        @Override public boolean acceptsSuccess() { return false; }
        @Override public boolean acceptsFailure() { return false; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    // host: the server console: feedback recorded as ("chat", "Server: " + text).
    CommandSource HOST = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { HostOutput.add("chat", "Server: " + message.getString()); }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();

    default boolean alwaysAccepts() {
        return false;
    }
}
