package com.tencent.ysdk.framework.mvp;

/**
 * A view that a presenter binds itself to.
 */
public interface BaseView {

    void bindPresenter(Object presenter);
}
