// Stand-in for Minecraft's VertexFormat: a named list of vertex elements and the primitive modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> elements;

    public VertexFormat(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    public List<String> getElementAttributeNames() {
        return elements;
    }

    @Override
    public String toString() {
        return name + elements;
    }

    public enum Mode {
        /**
         * Holds only vertices per primitive; Minecraft's Mode also has a GL mode and a stride.
         */
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
