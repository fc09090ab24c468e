/*
 * Accepts only IDs of 1 to 128 characters from a-z, 0-9, underscore, dot and hyphen.
 */
package com.prilefen.zianmanager.reward;

public final class RewardIds {
    public static void validId(String id) {
        if (id == null || !id.matches("[a-z0-9_.-]{1,128}")) throw new IllegalArgumentException("ID de premio inválido");
    }
}
