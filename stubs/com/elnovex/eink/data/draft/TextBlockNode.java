/*
 * Stand-in for the host note engine's draft data (outside code): a text block's text, cursor and
 * selection.
 */
package com.elnovex.eink.data.draft;

public class TextBlockNode {
    public final StringBuilder text = new StringBuilder();
    public int cursor;
    public int selectionStart;
    public int selectionEnd;

    public String getText() {
        return text.toString();
    }
}
