/*
 * Holds the ActionHandler a kind-23 ComponentHolder builds over its entries.
 */
package u5;

import com.pelverex.ai.ActionHandler;

public final class ActionHandlerHolder {

    public final ActionHandler handler;

    public ActionHandlerHolder(ActionHandler handler) {
        this.handler = handler;
    }
}
