/*
 * A serializable holder for one order id; the fixed serialVersionUID keeps saved copies readable.
 */
package com.lanvelor.fnsdk.platform;

import java.io.Serializable;

/**
 * 未完成确认的订单，由 FNYybUtils 保存到本地（私有存储或SD卡）。
 */
public class LostOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    public String orderId;
}
