/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.tencent.ysdk.framework.web;

import android.support.v4.content.FileProvider;

public class YYBInstallFileProvider extends FileProvider {

    public YYBInstallFileProvider() {
    }

}
