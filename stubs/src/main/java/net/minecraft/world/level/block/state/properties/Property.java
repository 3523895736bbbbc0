// Stand-in for Minecraft's block state Property: a named property with a finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract Collection<T> getPossibleValues();

    public String getName(T value) {
        return String.valueOf(value);
    }

    public Optional<T> getValue(String text) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(text)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /** The value a fresh state gets: the first possible value. */
    public T firstValue() {
        return List.copyOf(getPossibleValues()).get(0);
    }

    @Override
    public String toString() {
        return name;
    }
}
