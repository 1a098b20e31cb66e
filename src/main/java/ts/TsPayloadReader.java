/*
 * Reader of one elementary stream of a transport stream, created by the session's reader factory
 * and initialised once its PID is registered.
 */
package ts;

import app.signal.SequentialIdGenerator;
import app.speech.VocabularyController;

import extractor.DecoderListener;

public interface TsPayloadReader {
    void init(VocabularyController controller, DecoderListener output, SequentialIdGenerator idGenerator);
}
