/*
 * Holds a fixed captcha id, a key and a failback-mode flag as compile-time constants, exposed only
 * through static getters.
 */
package com.aliyun.ext.gee;

/**
 * Geetest配置文件
 *
 */

public class GeetestConfig {
    //填入自己的captcha_id和private_key，这里就是极验的id和秘钥
    private static final String geetest_id = "YOUR_GEETEST_ID";
    private static final String geetest_key = "YOUR_GEETEST_KEY";

    //新版failback开关，改为True，老版改为False
    private static final boolean newfailback = true;

    public static final String getGeetest_id() {
        return geetest_id;
    }

    public static final String getGeetest_key() {
        return geetest_key;
    }

    public static final boolean isnewfailback() {
        return newfailback;
    }
}
