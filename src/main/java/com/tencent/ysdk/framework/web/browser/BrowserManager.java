package com.tencent.ysdk.framework.web.browser;

import android.app.Activity;
import android.content.Intent;

/**
 * Keeps the one in-game browser: create opens it in the game's window, or resizes the open one;
 * release forgets it once it has closed.
 */
public class BrowserManager {

    public static final String TAG = "YSDK_BROWSER";

    private static BrowserView browserView;
    private static BrowserPresenter presenter;

    /**
     * The float menu's browser is a side panel without a close button; with no type the browser is
     * a centred panel that closes by its button or a tap outside.
     */
    public enum MenuType {
        FLOAT_MENU
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * width and height are percentages of the window's width and of the height below the status
     * bar; 0 takes the defaults for the orientation.
     */
    public static synchronized BrowserPresenter create(Activity activity, float width, float height) {
        if (presenter == null) {
            browserView = new BrowserView(activity, width, height);
            presenter = new BrowserPresenter(browserView);
        } else {
            browserView.setSize(width, height);
        }
        return presenter;
    }

    /**
     * The game's activity hands its results on here: the open browser's page gets the file it
     * chose (request 51426).
     */
    public static synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (presenter != null) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static synchronized void release() {
        browserView = null;
        presenter = null;
    }
}
