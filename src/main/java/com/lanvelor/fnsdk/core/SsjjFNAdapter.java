package com.lanvelor.fnsdk.core;

/**
 * Base of a channel adapter; each channel's adapter extends it and is handed to that channel's
 * special adapter in init.
 */
public abstract class SsjjFNAdapter {
}
