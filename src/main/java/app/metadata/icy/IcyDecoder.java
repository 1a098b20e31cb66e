/*
 * Turns one raw ICY metadata block into a Metadata holding a single IcyInfo. The bytes are decoded
 * with the UTF-8 decoder first and with the latin1 decoder only if that fails. The text is then
 * scanned for key='value'; pairs, keeping StreamTitle and StreamUrl. The raw bytes always go into
 * the IcyInfo, even when neither decoder could read them.
 */
package app.metadata.icy;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;

import events.EventHub;

import app.util.buffer.OffsetBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import charset.CharsetHolder;

public final class IcyDecoder
  extends EventHub
{
  public final CharsetDecoder utf8Decoder = CharsetHolder.utf8.newDecoder();
  public final CharsetDecoder latin1Decoder = CharsetHolder.latin1.newDecoder();

  public IcyDecoder()
  {
    super(0);
  }

  @Override
  public final Metadata decode(OffsetBuffer offsetBuffer, ByteBuffer byteBuffer)
  {
    CharSequence charSequence = null;
    CharsetDecoder localCharsetDecoder1 = this.latin1Decoder;
    CharsetDecoder localCharsetDecoder2 = this.utf8Decoder;
    try
    {
      charSequence = localCharsetDecoder2.decode(byteBuffer).toString();
    }
    catch (CharacterCodingException e2)
    {
      // A failed decode has moved the buffer position and left decoder state behind, so both are
      // reset before the second attempt.
      localCharsetDecoder2.reset();
      byteBuffer.rewind();
      try
      {
        charSequence = localCharsetDecoder1.decode(byteBuffer).toString();
      }
      catch (CharacterCodingException e1)
      {
        charSequence = null;
      }
      finally
      {
        localCharsetDecoder1.reset();
        byteBuffer.rewind();
      }
    }
    finally
    {
      // Runs on every path, so the buffer is back at position 0 for the full copy below and both
      // decoders can be used again on the next block.
      localCharsetDecoder2.reset();
      byteBuffer.rewind();
    }
    byte[] byteData = new byte[byteBuffer.limit()];
    byteBuffer.get(byteData);

    String streamTitle;
    String streamUrl;

    // Both decoders failed, so title and URL stay null while the bytes are still kept.
    if (charSequence == null) {
      streamTitle = streamUrl = null;
    } else {
      Matcher matcher = KEY_VALUE_PATTERN.matcher(charSequence);
      int startIndex = 0;
      streamUrl = streamTitle = null;
      // Each search starts where the last match ended. For "StreamTitle='A';StreamUrl='u';" the
      // first match gives StreamTitle/A, and the next search begins right after its semicolon.
      while (matcher.find(startIndex))
      {
        final String key = matcher.group(1);
        final String value = matcher.group(2);
        if (key != null) {
          String nkey = EventHub.normalizeKey(key);
          nkey.getClass();
          // If a key repeats, the later value overwrites the earlier one.
          if (nkey.equals("streamurl")) {
            streamUrl = value;
          } else if (nkey.equals("streamtitle")) {
            streamTitle = value;
          }
        }
        startIndex = matcher.end();
      }
    }
    return new Metadata(new Metadata.Entry[]{new IcyInfo(byteData, streamTitle, streamUrl)});
  }

  /**
   * Both groups are lazy and DOTALL lets them cross newlines, so a value stops at the first "';"
   * it contains.
   */
  public static final Pattern KEY_VALUE_PATTERN = Pattern.compile("(.+?)='(.*?)';", Pattern.DOTALL);
}
