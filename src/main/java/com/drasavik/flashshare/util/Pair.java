/*
 * Holds an integer code and its text in two mutable package-visible fields.
 */
package com.drasavik.flashshare.util;

final class Pair {

    int code;
    String text;

    Pair(final int code, final String text) {
        this.code = code;
        this.text = text;
    }
}
