package com.aliyun.ext.gee.json;

/**
 * The <code>JSONString</code> interface allows a <code>toJSONString()</code>
 * method so that a class can provide its own JSON text.
 */
public interface JSONString {
    /**
     * Returns the object's own JSON text, used instead of default serialization.
     */
    String toJSONString();
}
