/*
 * Floating panel that hosts the WebView in a TYPE_APPLICATION_PANEL window of the SDK activity.
 * The constructor inflates the layout and sizes the panel as percentages of the screen width and
 * of the screen height minus the status bar. show then adds or updates the window and sizes the
 * inner container. The close button, a tap outside the container, and back with no history all end
 * in destroyBrowser, which calls the presenter's onDestroy before removing the window and
 * destroying the WebView.
 */
package com.tencent.ysdk.framework.web.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tencent.smtt.sdk.WebView;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.libware.log.Logger;
import com.tencent.ysdk.libware.ui.ScreenUtil;
import com.tencent.ysdk.libware.ui.res.ResourceUtil;

import java.lang.reflect.Field;

public class BrowserView extends RelativeLayout implements View.OnClickListener, BrowserContract.BrowserHost {

    public WebView webView;
    private RelativeLayout container;
    private WindowManager windowManager;
    private Context context;
    private ErrorPageView errorPage;
    private Button closeButton;
    private BrowserContract.BrowserCallback presenter;
    private BrowserManager.MenuType menuType;

    /**
     * Pixel sizes filled by setSize and read by show; a panelHeight equal to contentHeight selects
     * top alignment.
     */
    private int screenWidth;
    private int panelWidth;
    private int panelHeight;
    private int statusBarHeight;
    private int contentHeight;

    public BrowserView(Context context, float width, float height) {
        super(context);
        this.context = context;
        initViews();
        setSize(width, height);
    }

    /**
     * Returns the status bar height, or 0 when the activity window is full screen. If context is
     * not an Activity, the cast fails and the unadjusted height is returned; if the resource
     * lookup fails, the result is 0.
     */
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Resources resources = getContext().getResources();
            statusBarHeight = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
            int flags = 0;
            try {
                flags = ((Activity) context).getWindow().getAttributes().flags;
            } catch (Exception e) {
                Logger.e("Browser", e.toString());
                return statusBarHeight;
            }
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                statusBarHeight = 0;
            }
            Logger.d("Browser", "status_bar_height:" + statusBarHeight);
        } catch (Exception e) {
            Logger.e("Browser", e.toString());
        }

        return statusBarHeight;
    }

    private int getScreenWidth() {
        if (context instanceof Activity) {
            return ScreenUtil.getWindowWidth((Activity) context);
        }
        return ScreenUtil.getScreenWidth(context);
    }

    private int getScreenHeight() {
        return this.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Fetched lazily from the SDK activity, not from this view's context, and then cached.
     */
    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) YsdkContext.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    /**
     * width and height are percentages; if either is 0, both fall back to 90x70 in portrait or
     * 70x85 in landscape. Example: portrait, 1080x1920 pixels and a 72-pixel bar give
     * contentHeight 1848, panelWidth 1080*90/100 = 972 and panelHeight (int)(1848*70/100) = 1293.
     */
    public void setSize(float width, float height) {
        screenWidth = getScreenWidth();
        statusBarHeight = getStatusBarHeight();
        contentHeight = getScreenHeight() - statusBarHeight;

        if (width == 0 || height == 0) {
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏/portrait
                width = 90;
                height = 70;
            } else { // 横屏/landscape
                width = 70;
                height = 85;
            }
        }

        panelWidth = (int) (screenWidth * width / 100);
        panelHeight = (int) (contentHeight * height / 100);
    }

    @Override
    public void showError(WebView webView, String failingUrl) {
        errorPage.bindWebView(webView, failingUrl);
    }

    /**
     * Called from the presenter's constructor; init runs at once, so the presenter must be ready
     * when it makes this call.
     */
    public void bindPresenter(BrowserContract.BrowserCallback presenter) {
        this.presenter = presenter;
        presenter.init();
    }

    public void setMenuType(BrowserManager.MenuType menuType) {
        this.menuType = menuType;
    }

    @Override
    public void bindPresenter(Object presenter) {
        this.bindPresenter((BrowserContract.BrowserCallback) presenter);
    }

    @Override
    public void setErrorVisible(boolean show) {
        if (webView != null) {
            webView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
        if (errorPage != null) {
            errorPage.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void show() {
        windowManager = getWindowManager();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        if (BrowserManager.MenuType.FLOAT_MENU == menuType) {
            params.width = panelWidth;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 非侵入的。
            closeButton.setVisibility(View.GONE);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            closeButton.setVisibility(View.VISIBLE);
        }
        params.format = PixelFormat.TRANSLUCENT;
        if (getParent() == null) {
            windowManager.addView(this, params);
        } else {
            windowManager.updateViewLayout(this, params);
        }
        LayoutParams containerLayoutParams = (LayoutParams) container.getLayoutParams();
        containerLayoutParams.width = panelWidth;
        containerLayoutParams.height = panelHeight;
        // 如果没有上下边距了，偏上对齐一下
        if (panelHeight == contentHeight) {
            containerLayoutParams.topMargin = statusBarHeight;
        }
        // 有边距可以居中显示了
        else {
            containerLayoutParams.addRule(CENTER_VERTICAL);
        }

        container.setLayoutParams(containerLayoutParams);
        setVisibility(View.VISIBLE);
        // Focus lets dispatchKeyEvent receive the back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * The layout is inflated into this view, so taps outside the container land on this view
     * itself.
     */
    public void initViews() {
        LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("com_tencent_ysdk_icon_sample"), this);
        container = findViewById(ResourceUtil.getViewId("com_tencent_ysdk_icon_h5_container"));
        errorPage = findViewById(ResourceUtil.getViewId("com_tencent_ysdk_icon_errorpage"));
        closeButton = findViewById(ResourceUtil.getViewId("com_tencent_ysdk_icon_h5_xx"));
        closeButton.setOnClickListener(this);
        setOnClickListener(this);
        container.setOnClickListener(this);
        webView = findViewById(ResourceUtil.getViewId("com_tencent_ysdk_icon_webView"));
    }


    /**
     * Order: stop and clear the WebView, drop the static callback by reflection, notify the
     * presenter, remove the window, then destroy. Nulling webView makes later calls return early.
     * removeView relies on windowManager having been set by show; any exception ends teardown at
     * that step and is only printed.
     */
    public void destroyBrowser() {
        try {
            if (webView == null) {
                return;
            }
            webView.stopLoading();
            webView.clearHistory();
            // 清除静态回调引用，避免 WebView 泄漏
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Lookup failures are ignored, so where these fields or classes do not exist this
                // step does nothing.
                try {
                    Field sConfigCallback = WebView.class.getDeclaredField("mWebViewCore").getType()
                            .getDeclaredField("mBrowserFrame").getType().getDeclaredField("sConfigCallback");
                    sConfigCallback.setAccessible(true);
                    sConfigCallback.set(null, null);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            } else {
                try {
                    Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
                    Field sConfigCallback = browserFrameClass.getDeclaredField("sConfigCallback");
                    if (sConfigCallback != null) {
                        sConfigCallback.setAccessible(true);
                        sConfigCallback.set(null, null);
                    }
                } catch (NoSuchFieldException e) {
                } catch (ClassNotFoundException e) {
                } catch (IllegalAccessException e) {
                }
            }
            // The presenter fires the close listener and releases the manager before the window is
            // removed.
            presenter.onDestroy();
            windowManager.removeView(this);
            webView.destroy();
            webView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        // Back key down goes back one page if it can, otherwise closes the browser; back key up
        // and all other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                try {
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        } else {
                            destroyBrowser();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                return;
            }
            closeButton.setAlpha(0.6f);
        } else if (v == container) {
            return;
        }
        destroyBrowser();
    }

}
