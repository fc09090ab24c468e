package com.prilefen.zianmanager.core;

/** Población objetivo: base más dos por cada jugador adicional, hasta 8. */
public final class ZonePopulation {
    private ZonePopulation() {}

    public static int target(int base, int players) {
        if (base < 1 || base > 3 || players < 1) throw new IllegalArgumentException("Population");
        // Long arithmetic avoids overflow for huge player counts. Base 1 with 3 players gives 5;
        // base 2 with 4 or more players gives 8.
        return (int) Math.min(8, base + 2L * (players - 1));
    }
}
