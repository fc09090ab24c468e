/*
 * Turns a center point, two horizontal radii and vertical extents into the two opposite corners of
 * a box, after rejecting radii outside 1–64 and a total height over 64.
 */
package com.prilefen.zianmanager.core;

public final class CenteredZone {
    private CenteredZone() {
    }

    public record Bounds(Definitions.Point first, Definitions.Point second) {
    }

    public static Bounds bounds(Definitions.Point center, int radiusX, int radiusZ, int above, int below) {
        if (center == null || radiusX < 1 || radiusX > 64 || radiusZ < 1 || radiusZ > 64
                || above < 1 || below < 0 || above + below > 64) {
            throw new IllegalArgumentException("Radio: 1–64; altura/profundidad total: máximo 64");
        }
        int x = (int) Math.floor(center.x());
        int y = (int) Math.floor(center.y());
        int z = (int) Math.floor(center.z());
        // The center is floored first, and above includes the center block. Example: center (10.7,
        // 64.2, -3.5) with radiusX 2, radiusZ 3, above 4, below 1 gives corners (8, 63, -7) and
        // (12, 67, -1).
        return new Bounds(
                new Definitions.Point(x - radiusX, y - below, z - radiusZ, 0),
                new Definitions.Point(x + radiusX, y + above - 1, z + radiusZ, 0));
    }
}
