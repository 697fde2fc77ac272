/*
 * Stand-in for the Facebook SDK's callback manager factory (not served here), under the name the
 * app calls.
 */
package com.facebook;

public class m {

    public static l a() {
        return new l();
    }
}
