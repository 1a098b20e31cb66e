/*
 * Stand-in server (stubs/server), not the app's code: shop, orders, addresses, pay and express (issue: shop).
 */
package standin.server;

public final class ShopRoutes {
    private final StandInServer server;

    ShopRoutes(StandInServer server) {
        this.server = server;
    }
}
