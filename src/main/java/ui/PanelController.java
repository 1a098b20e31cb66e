/*
 * A panel whose content TaskRunner task 18 refreshes.
 */
package ui;

public interface PanelController {
    void refresh();
}
