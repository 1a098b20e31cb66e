/*
 * Project loadable (ExoPlayer's Loader.Loadable in the project's form): one unit of loading work.
 */
package O1;

public interface LoadTask {
}
