/*
 * Computes a uniform scale that fits a minimum logical canvas into the available size without
 * scaling up, plus the centring offsets and the inverse mapping for mouse positions.
 */
package com.prilefen.zianmanager.client;

public record ResponsiveLayout(double scale, int width, int height, double x, double y) {
    public static ResponsiveLayout fit(int physWidth, int physHeight, int minWidth, int minHeight) {
        if (physWidth <= 0 || physHeight <= 0 || minWidth <= 0 || minHeight <= 0) throw new IllegalArgumentException("Positive logical dimensions required");
        // Example: 400 by 300 for a 520 by 360 minimum gives scale min(1, 0.769, 0.833) = 0.769, a
        // 520 by 390 canvas and zero x offset.
        double scale = Math.min(1D, Math.min((double) physWidth / minWidth, (double) physHeight / minHeight));
        int width = Math.max(minWidth, (int) Math.floor(physWidth / scale));
        int height = Math.max(minHeight, (int) Math.floor(physHeight / scale));
        return new ResponsiveLayout(scale, width, height, (physWidth - width * scale) / 2D, (physHeight - height * scale) / 2D);
    }
    public double mouseX(double physical) { return (physical - x) / scale; }
    public double mouseY(double physical) { return (physical - y) / scale; }
}
