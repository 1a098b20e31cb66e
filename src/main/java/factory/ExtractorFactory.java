/*
 * Creates an extractor from constructor arguments, or null when the extractor is not available.
 */
package factory;

import extractor.Extractor;

public interface ExtractorFactory {

    Extractor createExtractor(Object... args);
}
