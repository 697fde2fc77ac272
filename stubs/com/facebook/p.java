/*
 * Stand-in for the Facebook SDK's share result callback type (not served here), under the name
 * the app implements. Nothing calls it back.
 */
package com.facebook;

public interface p<T> {
}
