/*
 * Default GET and POST for the pay kit, both forwarding to HttpUtils; subclasses inherit both and
 * may override either.
 */
package com.aliyun.ext.wxpay;

import com.aliyun.ext.util.HttpUtils;

/**
 * 微信支付 kit 的 HTTP 调用，经由 HttpUtils 完成
 */
public abstract class HttpDelegate {

    public String get(String url) {
        return HttpUtils.get(url);
    }

    public String post(String url, String data) {
        return HttpUtils.post(url, data);
    }
}
