/*
 * Node of a parsed markdown document, linked to its first child b and its next sibling e; a hands
 * the node to a visitor, which dispatches on its class.
 */
package x5;

import L4.ComponentHolder;

public class q_2 {

    public q_2 b;
    public q_2 e;

    public void a(ComponentHolder visitor) {
        visitor.visitNode(this);
    }
}
