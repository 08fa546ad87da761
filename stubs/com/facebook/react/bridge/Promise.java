package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Promise: how a native method settles the JavaScript call that made
 * it. The JavaScript side hands one in with each call.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
