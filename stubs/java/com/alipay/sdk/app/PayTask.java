// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which no registry here serves.
// This build carries no Alipay client, so payV2 takes no payment: it answers that the order was
// not paid, in the keys YanxiPayBridge reads (resultStatus "4000" = payment failed, memo).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {}

    /** Blocks no longer than the call itself; nothing is charged. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> res = new HashMap<>();
        res.put("resultStatus", "4000");
        res.put("memo", "未付款：此版本不含支付宝支付");
        return res;
    }
}
