package com.tencent.ysdk.framework.mvp;

/**
 * A presenter, set up by its view when the view binds it.
 */
public interface BasePresenter {

    void init();
}
