/*
 * Stand-in for the host note engine's draft data (outside code): one character of a text block.
 */
package com.elnovex.eink.data.draft;

public class CharNode {
    public final char value;
    public final int offset;

    public CharNode(char value, int offset) {
        this.value = value;
        this.offset = offset;
    }
}
