/*
 * Stand-in for the Facebook SDK's result callback type (README says why the SDK itself can't
 * serve), which the app implements. It leaves out the SDK's onSuccess, onCancel and onError, which
 * the app's callback does not implement: nothing calls it back.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
}
