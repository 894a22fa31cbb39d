package com.lanvelor.fnsdk.core;

import android.app.Activity;

/**
 * A channel's special commands: the game calls init once, asks isSurportApi for a command name,
 * then calls invoke with that name.
 */
public abstract class SsjjFNSpecialAdapter {

    public abstract void init(Activity context, SsjjFNAdapter adapter);

    public abstract boolean isSurportApi(String apiName);

    public abstract void invoke(Activity activity, String cmd, SsjjFNParams params, SsjjFNListener listener);

    /**
     * True when name equals one of names; a null name is never in.
     */
    protected boolean isIn(String name, String... names) {
        if (name == null) {
            return false;
        }
        for (String n : names) {
            if (name.equals(n)) {
                return true;
            }
        }
        return false;
    }
}
