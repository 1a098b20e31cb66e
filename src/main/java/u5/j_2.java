/*
 * Holds the ActionHandler a kind-23 ComponentHolder builds over its entries.
 */
package u5;

import com.pelverex.ai.ActionHandler;

public final class j_2 {

    public final ActionHandler a;

    public j_2(ActionHandler handler) {
        this.a = handler;
    }
}
