/*
 * A container-format extractor; extension extractors are created through ExtractorFactory.
 */
package extractor;

public interface Extractor {
}
