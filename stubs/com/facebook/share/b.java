/*
 * Stand-in for the Facebook SDK's share result (not served here), under the name the app uses.
 */
package com.facebook.share;

public class b {
}
