/*
 * Reader of one kind of transport-stream section (a PMT section, for example): it is initialised
 * with the session's timestamp controller, output and id generator, then handed each section.
 */
package ts;

import app.signal.SequentialIdGenerator;
import app.speech.ByteArrayBuffer;
import app.speech.VocabularyController;

import extractor.DecoderListener;

public interface TsSectionCallback {
    void onStreamEvent(VocabularyController controller, DecoderListener listener, SequentialIdGenerator idGenerator);

    void parseMessages(ByteArrayBuffer reader);
}
