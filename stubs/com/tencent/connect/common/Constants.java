/*
 * Stand-in for the QQ open SDK's request codes (com.tencent.connect.common.Constants): the codes
 * a login, a share to QQ friends and to QZone are started with, for the activity result the QQ app
 * sends back.
 */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 5101;
    public static final int REQUEST_QZONE_SHARE = 5102;
}
