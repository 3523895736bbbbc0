// Stand-in for Minecraft's StateDefinition: the properties of a block and its interned states.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * States are interned lazily, as each one is first asked for, unlike Minecraft, which builds every
 * combination of property values up front in create().
 */
public class StateDefinition<O, S> {
    private final Block owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    public Collection<Property<?>> getProperties() {
        return properties;
    }

    public Property<?> getProperty(String name) {
        for (Property<?> property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    public Block getOwner() {
        return owner;
    }

    /** The state with every property at its first value. */
    @SuppressWarnings("unchecked")
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.firstValue());
        }
        return (S) intern(values);
    }

    /** Returns the single shared state with exactly these values. */
    BlockState intern(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
        return states.computeIfAbsent(key, k -> new BlockState(owner, k, this));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new java.util.ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> property : props) {
                // Minecraft's builder throws on a duplicate property, but this one silently skips
                // it.
                if (!properties.contains(property)) {
                    properties.add(property);
                }
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public StateDefinition<O, S> create() {
            return (StateDefinition<O, S>) new StateDefinition<Block, BlockState>((Block) owner, properties);
        }
    }
}
