/*
 * Holds one delegate, created when the class loads, and returns that same instance to every
 * caller.
 */
package com.aliyun.ext.wxpay.kit;

import com.aliyun.ext.wxpay.HttpDelegate;

/**
 * Hands out the kit's one DefaultHttpKit.
 */
public class HttpKit {

    private static final HttpDelegate delegate = new DefaultHttpKit();

    public static HttpDelegate getDelegate() {
        return delegate;
    }
}
