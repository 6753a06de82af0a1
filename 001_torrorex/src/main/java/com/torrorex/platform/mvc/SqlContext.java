package com.torrorex.platform.mvc;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQL context of the current thread. A new SqlContext opens one, or joins the one already open
 * on this thread; close() ends it only in the instance that opened it.
 */
public class SqlContext implements AutoCloseable {

    private static final ThreadLocal<List<String>> CURRENT = new ThreadLocal<>();

    private final boolean opened;

    public SqlContext() {
        opened = CURRENT.get() == null;
        if (opened) {
            CURRENT.set(new ArrayList<>());
        }
    }

    /**
     * The SQL of the context open on this thread, null when none is open.
     */
    public static List<String> current() {
        return CURRENT.get();
    }

    @Override
    public void close() {
        if (opened) {
            CURRENT.remove();
        }
    }
}
