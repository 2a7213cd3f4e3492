package com.galralia.hl2mobile2;

/**
 * Placeholder replacement for generated class
 *
 */
public final class R {
    private R() {
    }
}
