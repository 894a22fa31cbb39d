package com.lanvelor.fnsdk.core;

/**
 * The game's callback for a special command: a result code, a message and optional values.
 */
public interface SsjjFNListener {
    void onCallback(int code, String message, SsjjFNParams params);
}
