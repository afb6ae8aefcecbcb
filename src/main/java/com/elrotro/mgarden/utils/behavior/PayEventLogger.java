/*
 * Reports payment behaviour to Umeng analytics, sending every code as the label of the single
 * event "user_behavior". The codes are ints, but log takes a String.
 */
package com.elrotro.mgarden.utils.behavior;

import com.elrotro.mgarden.MGardenApplication;
import com.umeng.analytics.MobclickAgent;

/** 支付相关用户行为上报 */
public class PayEventLogger {
    public static final int eventCode = 1; // 点击支付
    public static final int EVENT_PAY_SUCCESS = 2;
    public static final int EVENT_PAY_PENDING = 3; // 取消或待确认
    public static final int EVENT_PAY_FAILED = 4;

    public static void log(String code) {
        MobclickAgent.onEvent(MGardenApplication.instance, "user_behavior", code);
    }
}
