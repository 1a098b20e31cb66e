/*
 * Node visitor of the markdown renderer, registered for one node class: a writes the node (and
 * usually its children) through the visitor (ComponentHolder kind 16).
 */
package m3;

import L4.ComponentHolder;

public interface c_2 {

    void a(ComponentHolder visitor, x5.q_2 node);
}
