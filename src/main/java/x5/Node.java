/*
 * Node of a parsed markdown document, linked to its firstChild and its next sibling; accept hands
 * the node to a visitor, which dispatches on its class.
 */
package x5;

import L4.ComponentHolder;

public class Node {

    public Node firstChild;
    public Node next;

    public void accept(ComponentHolder visitor) {
        visitor.visitNode(this);
    }
}
