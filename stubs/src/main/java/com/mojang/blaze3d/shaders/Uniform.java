// Stand-in for Minecraft's Uniform: a named shader uniform that keeps the values last set.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private final String type;
    private float[] values;
    private int setCount;

    public Uniform(String name, String type, float[] initial) {
        this.name = name;
        this.type = type;
        this.values = initial.clone();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void set(float x) {
        put(x);
    }

    public void set(float x, float y) {
        put(x, y);
    }

    public void set(float x, float y, float z) {
        put(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        put(x, y, z, w);
    }

    public void set(int x) {
        put(x);
    }

    public void set(Matrix4f matrix) {
        put(matrix.get(new float[16]));
    }

    private void put(float... set) {
        values = set.clone();
        setCount++;
    }

    // host: the values last set (or the json defaults) and how many times it was set.
    public float[] getValues() {
        return values.clone();
    }

    public int getSetCount() {
        return setCount;
    }

    @Override
    public String toString() {
        return name + "=" + Arrays.toString(values);
    }
}
