package com.aliyun.ext.gee.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // Output collects in memory, and toString reads it back once the build is finished.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not balanced with calls to
     * <code>endArray</code>).
     * 
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Mode 'd' means the text is complete. An unbalanced or unfinished build yields null.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
