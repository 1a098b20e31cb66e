/*
 * Project interface (not part of AppCompat): takes the volume and level a player or meter shows.
 */
package androidx.appcompat.widget;

public interface VolumeLevelListener {
    void setVolume(int volume);

    void setLevel(int level);
}
