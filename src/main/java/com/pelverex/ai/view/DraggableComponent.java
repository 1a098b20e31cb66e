/*
 * Empty class with no fields or methods; instances carry no state.
 */
package com.pelverex.ai.view;

public class DraggableComponent {
}
