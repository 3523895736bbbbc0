/*
 * Test helpers that read values from the launcher's "[frame]" lines. Each uses the first line with
 * the given prefix and fails with an AssertionError showing the output when that line is missing.
 */
package com.draberel.client;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads numbers out of the launcher's [frame] lines. */
final class FrameLines {
    private FrameLines() {
    }

    static String line(List<String> out, String start) {
        return out.stream().filter(l -> l.startsWith("[frame] " + start)).findFirst()
                .orElseThrow(() -> new AssertionError("no [frame] " + start + " in " + out));
    }

    static double number(List<String> out, String start, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(line(out, start));
        if (!matcher.find()) {
            throw new AssertionError(regex + " not in " + line(out, start));
        }
        return Double.parseDouble(matcher.group(1));
    }

    static double[] fogColour(List<String> out) {
        Matcher matcher = Pattern.compile("fog colour ([\\d.]+) ([\\d.]+) ([\\d.]+)").matcher(line(out, "fog colour"));
        matcher.find();
        return new double[] {Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3))};
    }

    static double fogFar(List<String> out) {
        // The far value is the number after ".." in the "fog a..b" part of the fog colour line:
        // for "fog 0.0..192.0" it returns 192.0.
        return number(out, "fog colour", "fog [\\d.]+\\.\\.([\\d.]+)");
    }
}
