/*
 * A completed photo frame handed along a frame stream.
 */
package app.receiver;

public interface PhotoCompleteCallback {
}
