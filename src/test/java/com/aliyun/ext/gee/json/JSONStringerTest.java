/*
 * Checks the JSON built through JSONStringer, covering escaping and raw JSONString text. It also
 * checks that calls out of place throw and that an unfinished text gives null from toString.
 */
package com.aliyun.ext.gee.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JSONStringerTest {

    @Test
    void buildsNestedText() {
        JSONString own = () -> "{\"own\":true}";
        String text = new JSONStringer().object().key("a").value(1).key("b").array()
                .value("x\"y\n").value(own).value(null).value(false).endArray().endObject().toString();
        // The quote and the newline come out as backslash escapes, while the JSONString's text is
        // copied as it stands.
        assertEquals("{\"a\":1,\"b\":[\"x\\\"y\\n\",{\"own\":true},null,false]}", text);
    }

    @Test
    void misuseThrowsAndUnfinishedGivesNull() {
        assertThrows(IllegalStateException.class, () -> new JSONStringer().key("a"));
        assertThrows(IllegalStateException.class, () -> new JSONStringer().object().value(1));
        assertThrows(IllegalStateException.class, () -> new JSONStringer().object().endArray());
        assertThrows(IllegalStateException.class, () -> new JSONStringer().array().endArray().value(1));
        // The array is closed but the object is not, so the text never reaches mode 'd'.
        assertNull(new JSONStringer().object().key("a").array().value(1).endArray().toString());
    }
}
