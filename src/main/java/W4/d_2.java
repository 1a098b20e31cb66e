/*
 * Project exchange finder (OkHttp's ExchangeFinder in the project's form): c the connection pool
 * (and lock), h set once a stream of an exchange failed.
 */
package W4;

public final class d_2 {

    public final e_2.Pool c;
    public boolean h;

    public d_2(e_2.Pool pool) {
        this.c = pool;
    }
}
