/*
 * A switchable state; TaskRunner task 4 turns it off through update(false).
 */
package control;

public interface StateSwitch {
    void update(boolean enabled);
}
