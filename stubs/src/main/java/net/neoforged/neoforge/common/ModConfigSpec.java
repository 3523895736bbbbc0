// Stand-in for NeoForge's ModConfigSpec: a config built from sections and values; each value holds its
// default until set, ranges are checked on set, and the host can find a value by its dotted path.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    // host: the value at a dotted path such as "radar.worldPanel", or null.
    public ConfigValue<?> valueByPath(String path) {
        return values.get(path);
    }

    // host: every value by dotted path, in definition order.
    public Map<String, ConfigValue<?>> getValues() {
        // This returns one flat map whose keys are dotted paths, so a section has no entry of its
        // own; NeoForge's getValues gives a nested config of sections instead.
        return values;
    }

    // host: parses text for the value's type and sets it (IllegalArgumentException on an unknown path, bad text or out of range).
    public void setFromString(String path, String text) {
        ConfigValue<?> value = values.get(path);
        if (value == null) {
            throw new IllegalArgumentException("No config value at " + path);
        }
        value.setFromString(text.trim());
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment;
        private String translation;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            this.translation = translationKey;
            return this;
        }

        public Builder push(String path) {
            for (String part : path.split("\\.")) {
                currentPath.add(part);
            }
            // A comment or translation key set before push is dropped here, unlike NeoForge, where
            // it becomes the comment of the section being pushed.
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(fullPath(path), defaultValue));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config sections not popped: " + currentPath);
            }
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            Collections.addAll(full, path.split("\\."));
            return full;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            value.translation = translation;
            comment = null;
            translation = null;
            values.put(String.join(".", value.getPath()), value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;
        String comment;
        String translation;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /**
         * This returns the default until set, even before any config file is loaded, unlike
         * NeoForge, whose get throws if the config is not loaded yet.
         */
        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            if (newValue == null) {
                throw new IllegalArgumentException("Null value for " + String.join(".", path));
            }
            check(newValue);
            value = newValue;
        }

        // host: the comment given to this value, or null.
        public String getComment() {
            return comment;
        }

        void check(T newValue) {
        }

        @SuppressWarnings("unchecked")
        void setFromString(String text) {
            if (!(defaultValue instanceof String)) {
                throw new IllegalArgumentException("Cannot set " + String.join(".", path) + " from text");
            }
            set((T) text);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }

        @Override
        void setFromString(String text) {
            String lower = text.toLowerCase(Locale.ROOT);
            if (!lower.equals("true") && !lower.equals("false")) {
                throw new IllegalArgumentException("Not a boolean: " + text);
            }
            set(Boolean.parseBoolean(lower));
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public int getAsInt() {
            return get();
        }

        @Override
        void check(Integer newValue) {
            if (newValue < min || newValue > max) {
                throw new IllegalArgumentException(String.join(".", getPath()) + " must be in range [" + min + ", " + max
                        + "], got " + newValue);
            }
        }

        @Override
        void setFromString(String text) {
            set(Integer.parseInt(text));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public double getAsDouble() {
            return get();
        }

        @Override
        void check(Double newValue) {
            if (newValue.isNaN() || newValue < min || newValue > max) {
                throw new IllegalArgumentException(String.join(".", getPath()) + " must be in range [" + min + ", " + max
                        + "], got " + newValue);
            }
        }

        @Override
        void setFromString(String text) {
            set(Double.parseDouble(text));
        }
    }
}
