/*
 * Stand-in for the Facebook SDK's Sharer (README says why the SDK itself can't serve): only its
 * share result type, which the app names.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
