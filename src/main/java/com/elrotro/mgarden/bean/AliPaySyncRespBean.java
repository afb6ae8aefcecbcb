/*
 * Holds the msg field nested under the JSON key alipay_trade_app_pay_response; it has getters
 * only.
 */
package com.elrotro.mgarden.bean;

public class AliPaySyncRespBean {
    private TradeAppPayResponse alipay_trade_app_pay_response;

    public TradeAppPayResponse getAlipay_trade_app_pay_response() {
        return alipay_trade_app_pay_response;
    }

    public static class TradeAppPayResponse {
        private String msg;

        public String getMsg() {
            return msg;
        }
    }
}
