/*
 * Streams JSON text straight to the Writer as calls arrive, with no buffering: each call checks
 * the current mode, writes its piece, then updates mode and the comma flag. Opening an array or
 * object pushes its mode on the stack, and closing pops it. end() then restores the enclosing
 * container's mode, or 'd' when none is left, so only one top-level value can ever be written.
 */
package com.aliyun.ext.gee.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes one JSON text to a Writer, in the order of the calls: <code>array</code> and
 * <code>endArray</code>, <code>object</code>, <code>key</code> and <code>endObject</code>,
 * and <code>value</code>. A call out of place throws an IllegalStateException.
 */
public class JSONWriter {
    /**
     * 'i' before anything is written, 'a' in an array, 'o' in an object awaiting a key,
     * 'k' after a key awaiting its value, 'd' once the whole text is written.
     */
    protected char mode = 'i';

    protected Writer writer;

    /**
     * Whether the innermost array or object already holds an element.
     */
    private boolean comma;

    /**
     * The modes of the open arrays and objects, innermost first.
     */
    private final Deque<Character> stack = new ArrayDeque<>();

    public JSONWriter(Writer w) {
        this.writer = w;
    }

    public JSONWriter array() {
        return open('[', 'a');
    }

    public JSONWriter endArray() {
        return close('a', ']');
    }

    public JSONWriter object() {
        return open('{', 'o');
    }

    public JSONWriter endObject() {
        return close('o', '}');
    }

    public JSONWriter key(String key) {
        if (mode != 'o') {
            throw new IllegalStateException("Misplaced key.");
        }
        // The comma goes before the key because a key always starts a new member: after
        // object().key("a").value(1), key("b") writes ,"b": and mode 'k' makes the following value
        // skip its own comma check.
        write((comma ? "," : "") + quote(key) + ":");
        mode = 'k';
        return this;
    }

    /**
     * Writes null, a number or a boolean as a JSON literal, a JSONString as its own text,
     * and anything else as a quoted string.
     */
    public JSONWriter value(Object value) {
        begin();
        if (value == null || value instanceof Number || value instanceof Boolean) {
            // String.valueOf turns null into the literal null, and numbers use Java's own
            // toString, so a Double 1.0 is written as 1.0.
            write(String.valueOf(value));
        } else if (value instanceof JSONString) {
            write(((JSONString) value).toJSONString());
        } else {
            write(quote(value.toString()));
        }
        return end();
    }

    private JSONWriter open(char c, char m) {
        begin();
        write(String.valueOf(c));
        stack.push(m);
        mode = m;
        comma = false;
        return this;
    }

    private JSONWriter close(char m, char c) {
        // Mode must equal the container's own mode, so closing the wrong kind, or closing an
        // object right after a key while mode is 'k', throws.
        if (mode != m) {
            throw new IllegalStateException("Misplaced end of " + (m == 'a' ? "array." : "object."));
        }
        stack.pop();
        write(String.valueOf(c));
        // end() counts the closed container as one element of its parent, so the parent's next
        // element gets a comma.
        return end();
    }

    private void begin() {
        if (mode == 'o' || mode == 'd') {
            throw new IllegalStateException("Misplaced value.");
        }
        // Inside an object the comma is written by key, so begin only adds one in arrays.
        if (mode == 'a' && comma) {
            write(",");
        }
    }

    private JSONWriter end() {
        // An empty stack means the top-level value is complete, and 'd' rejects any further value
        // or container.
        mode = stack.isEmpty() ? 'd' : stack.peek();
        comma = true;
        return this;
    }

    private void write(String s) {
        try {
            writer.write(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
