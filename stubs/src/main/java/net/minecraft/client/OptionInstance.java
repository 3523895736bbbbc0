// Stand-in for Minecraft's OptionInstance: one option value with get/set.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    /**
     * Stored unchecked; vanilla validates the value first.
     */
    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
