package com.prilefen.zianmanager.core;

/** Shapes of the stored definitions and the checks their ids share. */
public final class Definitions {
    private Definitions() {}

    public record Point(double x, double y, double z, float yaw) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw))
                throw new IllegalArgumentException("Posición inválida");
        }
    }

    /** Ids are 1 to 64 lowercase letters, digits, underscores or hyphens. */
    public static String id(String id) {
        if (id == null || !id.matches("[a-z0-9_-]{1,64}")) throw new IllegalArgumentException("ID inválido: usa a-z, 0-9, _ o -");
        return id;
    }

    /** A namespaced resource such as minecraft:overworld. */
    public static String resource(String value) {
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Recurso inválido");
        return value;
    }
}
