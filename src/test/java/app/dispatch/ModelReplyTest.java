/*
 * Feeds literal server bodies to TaskDispatcher's static helpers parseChoiceContent,
 * extractJsonArray and parseErrorMessage. A final test calls generateMindmap with an empty input
 * and checks that the failure arrives through onError once the main looper is idled.
 */
package app.dispatch;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelverex.ai.service.TextResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Parsing of the chat-model server's replies for the mind map: content, the JSON array in it, error text. */
@RunWith(AppRunner.class)
public class ModelReplyTest {

    @Test
    public void contentOfFirstChoiceIsTrimmed() {
        // Only the first choice's content is used, with its leading spaces and trailing newline
        // trimmed.
        assertEquals("[1]", TaskDispatcher.parseChoiceContent(
                "{\"choices\":[{\"message\":{\"content\":\"  [1]\\n\"}},{\"message\":{\"content\":\"x\"}}]}"));
    }

    @Test
    public void replyWithoutChoicesOrNotJsonGivesEmptyContent() {
        // An empty choices array, a non-JSON body and a choice without a message each give ""
        // instead of throwing.
        assertEquals("", TaskDispatcher.parseChoiceContent("{\"choices\":[]}"));
        assertEquals("", TaskDispatcher.parseChoiceContent("<html>502</html>"));
        assertEquals("", TaskDispatcher.parseChoiceContent("{\"choices\":[{\"delta\":{}}]}"));
    }

    @Test
    public void arrayIsCutOutOfFencedReplyWithInvisibleCharacters() {
        // A BOM, a zero-width space, a code fence and text come before the array; only the array
        // part is returned, and the second case shows text after it is cut off too.
        String reply = "\uFEFF```json\n说明\u200B：[{\"name\":\"根\",\"children\":[]}]\n```";
        assertEquals("[{\"name\":\"根\",\"children\":[]}]", TaskDispatcher.extractJsonArray(reply));
        assertEquals("[1,2]", TaskDispatcher.extractJsonArray("Result: [1,2] ok"));
    }

    @Test
    public void missingClosingBracketsAreAppended() {
        // Two '[' but only one ']' means one ']' is appended to balance the array.
        assertEquals("[[{\"a\":1}]]", TaskDispatcher.extractJsonArray("[[{\"a\":1}]"));
    }

    @Test
    public void replyWithoutArrayGivesEmptyString() {
        // A body without '[', one whose ']' comes before its '[', and null all give "".
        assertEquals("", TaskDispatcher.extractJsonArray("没有数组 {\"a\":1}"));
        assertEquals("", TaskDispatcher.extractJsonArray("] then ["));
        assertEquals("", TaskDispatcher.extractJsonArray(null));
    }

    @Test
    public void errorMessageComesFromErrorObjectElseTheShortenedBody() {
        // error.message is preferred; a plain body comes back as is; a 300-character body is cut
        // to its first 200 characters plus "..."; an empty body gives the fixed fallback text.
        assertEquals("Invalid key", TaskDispatcher.parseErrorMessage("{\"error\":{\"message\":\"Invalid key\"}}"));
        assertEquals("Bad Gateway", TaskDispatcher.parseErrorMessage("Bad Gateway"));
        StringBuilder longBody = new StringBuilder();
        for (int i = 0; i < 30; i++) longBody.append("0123456789");
        assertEquals(longBody.substring(0, 200) + "...", TaskDispatcher.parseErrorMessage(longBody.toString()));
        assertEquals("未知错误", TaskDispatcher.parseErrorMessage(""));
    }

    @Test
    public void aMindMapThatCantBeMadeReachesTheCallerAsAnError() {
        List<String> seen = new ArrayList<>();
        // The empty second argument is what makes generation fail with the text asserted below.
        new TaskDispatcher(26).generateMindmap("prompt", "", new TextResultCallback() {
            @Override public void onResult(String text) { seen.add("result: " + text); }
            @Override public void onError(String text) { seen.add("error: " + text); }
        });
        // Idling runs anything posted to the main looper before the callback list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error: 转写原文为空，无法生成思维导图"), seen);
    }
}
