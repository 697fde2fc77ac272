/*
 * Stand-in for the Facebook SDK's Sharer (not served here): only its share result type, which the
 * app names.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
