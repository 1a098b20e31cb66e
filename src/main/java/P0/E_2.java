/*
 * Project audio-focus player command listener (ExoPlayer's player component listener in the
 * project's form): a is the player the focus commands go to.
 */
package P0;

public class E_2 {

    public final H_2 a;

    public E_2(H_2 player) {
        this.a = player;
    }
}
