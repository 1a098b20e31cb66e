/*
 * Handed to a StateRunner when the state chain is built; the runner keeps no reference to it.
 */
package statemachine;

public class StateCallback {
}
