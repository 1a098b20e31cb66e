/*
 * Scores a candidate rule against the object a matcher holds: 1 when it fits, 0 when it does not.
 */
package matcher;

public interface ResponseMatcher {
    int matches(Object candidate);
}
