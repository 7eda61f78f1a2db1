/*
 * Linked-list node carrying a GameObject with hash, row and column.
 */
package app.game;

public final class ListNode {
    public ListNode next;
    public GameObject data;
    public int hash;
    public int row;
    public int column;
}
