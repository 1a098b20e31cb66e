/*
 * Node visitor of the markdown renderer, registered for one node class: visit writes the node (and
 * usually its children) through the visitor (ComponentHolder kind 16).
 */
package m3;

import L4.ComponentHolder;

public interface NodeVisitor {

    void visit(ComponentHolder visitor, x5.Node node);
}
