/*
 * Package-private HttpDelegate subclass that adds nothing and inherits all behaviour.
 */
package com.aliyun.ext.wxpay.kit;

import com.aliyun.ext.wxpay.HttpDelegate;

class DefaultHttpKit extends HttpDelegate {

}
