/*
 * Stand-in for the host note engine (outside code): the UI parts of an InkBrowser, found by class.
 */
package com.elnovex.widget.ui;

import java.util.ArrayList;
import java.util.List;

public class CompositeUI {
    private final List<Object> parts = new ArrayList<Object>();

    public void add(Object part) {
        parts.add(part);
    }

    public Object getUI(Class<?> type) {
        for (Object part : parts) {
            if (type.isInstance(part)) {
                return part;
            }
        }
        return null;
    }
}
