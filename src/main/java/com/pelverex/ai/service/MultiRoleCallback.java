/*
 * Routes callbacks from several unrelated subsystems through one class: HTTP and Retrofit
 * responses, cascading-menu hover events, RTSP period loading, Wi-Fi import events, profile sync,
 * JSON conversion, and QR-code geometry and bit-stream decoding. The constructor fixes `kind`,
 * which picks the branch in methods shared by more than one role, and stores `target`, the object
 * each role reads and changes. Every method casts `target` to the type its role expects without
 * checking, so calling a method of another role throws a ClassCastException. The QR methods chain
 * together: calculateModuleSize and detectLocation use a bit-matrix (b4.BitMatrix) target, and
 * decodeWithFallback uses a ReedSolomonDecoder target for error correction.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.view.menu.MenuBuilder;

import bridge.DeviceConnectHolder;
import block.CodewordBlock;
import com.google.zxing.common.BitSource;
import b4.BitMatrix;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.common.DecoderResult;
import com.pelverex.ai.util.DefaultValues;
import detector.AlignmentMark;
import detector.AlignmentSearch;
import com.google.zxing.ResultPoint;
import extractor.DecoderListener;
import extractor.DecoderSurface;
import extractor.DiagnosticInfo;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.detector.MathUtils;
import json.JsonContext;
import json.JsonTypeAdapter;
import logging.LogUtil;
import menu.CascadingPopup;
import menu.ShownMenu;
import qrdecode.FormatInfo;
import qrdecode.MaskPattern;
import qrdecode.QrMetadata;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import qrdecode.SegmentParser;
import com.google.zxing.qrcode.decoder.Version;
import refreshReviews.MessageCodeMapper;
import rtsp.ChannelFactory;
import rtsp.PeriodTask;
import sample.FormatChangeListener;
import app.speech.RequestCallback;
import app.wake.support.VisualMemory;
import app.audio.ui.FileFragment;
import app.audio.ui.WifiReconnectTask;

import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.common.collect.ImmutableList;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.ChatCallback;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.MatchesTask;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.PendingAction;
import com.pelverex.ai.model.Friend;
import com.pelverex.ai.model.UserInfo;
import com.pelverex.ai.model.UserProfile;
import com.pelverex.ai.view.VoiceCommandView;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.BindException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;

import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object that plays many callback roles; {@code kind} selects the role and
 * {@code target} holds the state that role works on.
 */
public final class MultiRoleCallback implements Callback, ResultListener, sytafen.retrofit2.RetrofitCallback, ChatCallback, androidx.appcompat.widget.MenuItemHoverListener, com.google.gson.internal.ObjectConstructor, sytafen.retrofit2.Converter, DecoderListener, O1.LoaderCallback, FormatChangeListener {
   /**
    * Selects the branch in methods shared by several roles. OkHttp callbacks use 0, 1 and default.
    * Retrofit callbacks use 11 and default. The constructors also assign 6, 7, 13, 14 and 17.
    */
   public final int kind;
   /**
    * Its type depends on the role, for example CascadingPopup, y1.RtspMediaPeriod, b4.BitMatrix,
    * SharedPreferences or JsonTypeAdapter. It is public and mutable, so whoever creates the object
    * must set a value whose type matches the methods that will be called.
    */
   public Object target;

   /**
    * Only kinds 13 and 14 get a target here. Any other kind leaves target null until it is
    * assigned from outside.
    */
   public MultiRoleCallback(int kind) {
      this.kind = kind;
      switch (kind) {
         case 13:
            this.target = DefaultValues.DEFAULT_TARGET;
            return;
         case 14:
            // The ReedSolomonDecoder built for kind 14 is the object decodeMatrix casts target to for
            // Reed-Solomon correction over the QR Galois field.
            this.target = new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256);
            return;
         default:
            return;
      }
   }

   public MultiRoleCallback(JsonContext context, JsonTypeAdapter adapter) {
      this.kind = 7;
      // Kind 7 keeps the adapter that convert later uses to read each response body.
      this.target = adapter;
   }

   public MultiRoleCallback(android.app.Activity activity) {
      this.kind = 17;
      // Kind 17 keeps the default Display of the activity's window manager as its target.
      this.target = ((WindowManager)activity.getSystemService("window")).getDefaultDisplay();
   }

   public MultiRoleCallback(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   public MultiRoleCallback(Serializable e) {
      this.kind = 6;
      this.target = e;
   }

   @Override
   public void onResponse(sytafen.retrofit2.HttpCall call, sytafen.retrofit2.MultiCallbackHolder response) {
      // Kind 11 hands the Retrofit response to the target's complete. Every other kind resumes a
      // coroutine continuation with the response as its value.
      switch (this.kind) {
         case 11:
            ((sytafen.retrofit2.CallFuture)this.target).complete(response);
            break;
         default:
            ((kotlinx.coroutines.CancellableContinuation)this.target).resumeWith(response);
      }
   }

   @Override
   public void onLoadCanceled(O1.LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
   }

   /**
    * Called on hover over a menu item. It drops every pending hover action, then schedules a new
    * one for the menu that was hovered.
    */
   @Override
   public void onItemHoverEnter(MenuBuilder menu, MenuItem item) {
      CascadingPopup popup = (CascadingPopup)this.target;
      // The null token removes all callbacks and messages, so at most one hover action is pending
      // after this method returns.
      popup.hoverHandler.removeCallbacksAndMessages((Object)null);
      ArrayList<ShownMenu> shownMenus = popup.shownMenus;
      int size = shownMenus.size();
      int index = -1;
      int n0 = 0;
      // Linear search for the position of menu among the shown cascading menus. index stays -1 if
      // the menu is not among them.
      while (true) {
         int index2 = index;
         if (n0 >= size) {
            index = index2;
            break;
         }
         if (menu == shownMenus.get(n0).menu) {
            index = n0;
            break;
         }
         ++n0;
         index = index2;
      }

      // A menu that is not shown gets no new action, although the pending ones were already
      // cleared above.
      if (index == -1) {
         return;
      } else {
         // The menu shown after the hovered one, if any, is passed to the action. For the last
         // shown menu nextEntry is null.
         int index3 = index + 1;
         ShownMenu nextEntry;
         if (index3 < shownMenus.size()) {
            nextEntry = shownMenus.get(index3);
         } else {
            nextEntry = null;
         }

         PendingAction action = new PendingAction(this, nextEntry, item, menu, 3);
         // The action runs 200 ms after the hover. Posting with menu as the token lets
         // onItemHoverExit remove it if the pointer leaves first.
         long l = SystemClock.uptimeMillis() + 200L;
         popup.hoverHandler.postAtTime((Runnable)action, menu, l);
      }
   }

   /**
    * A sync failure saves nothing, but it still finishes the MatchesTask carried in the handler's
    * payload, as onSuccess does.
    */
   @Override
   public void onError(String message) {
      ActionHandler onSuccessAction = (ActionHandler)this.target;
      MatchesTask onSuccessMatchesTask = (MatchesTask)onSuccessAction.payload;
      ProfileSync.postToMain(onSuccessMatchesTask);
   }

   @Override
   public void onTracksEnded() {
      // The period's work is posted to its handler rather than run here, so it runs on that
      // handler's thread. PeriodTask code 1 is used here and code 0 in onPause.
      y1.RtspMediaPeriod period = (y1.RtspMediaPeriod)this.target;
      period.handler.post(new PeriodTask(period, 1));
   }

   @Override
   public void onFailure(sytafen.retrofit2.HttpCall call, Throwable error) {
      switch (this.kind) {
         case 11:
            ((sytafen.retrofit2.CallFuture)this.target).completeExceptionally(error);
            break;
         default:
            // The throwable is first wrapped by kotlin.ResultKt.createFailure, so the continuation receives
            // that result as its value rather than being resumed with a thrown exception.
            Object failure = kotlin.ResultKt.createFailure(error);
            ((kotlinx.coroutines.CancellableContinuation)this.target).resumeWith(failure);
      }
   }

   /**
    * Builds an empty EnumSet for a target Type such as EnumSet<Color>, which gives
    * EnumSet.noneOf(Color.class). A raw type, or one whose first type argument is not a Class,
    * throws JsonIOException.
    */
   @Override
   public Object construct() {
      Type content = (Type)this.target;
      if (!(content instanceof ParameterizedType)) {
         throw new JsonIOException("Invalid EnumSet type: " + content.toString());
      } else {
         Type elementType = ((ParameterizedType)content).getActualTypeArguments()[0];
         if (!(elementType instanceof Class)) {
            throw new JsonIOException("Invalid EnumSet type: " + content.toString());
         } else {
            return EnumSet.noneOf((Class)elementType);
         }
      }
   }

   /**
    * Estimates one module's size in pixels from two finder-pattern centres. It measures the
    * black-white-black run along the line between them, once from each end. Each run spans the 7
    * modules of a finder pattern, so two runs are divided by 14: forward 70 and backward 72 give
    * 142 / 14 ≈ 10.14.
    */
   public float calculateModuleSize(ResultPoint pattern, ResultPoint otherPattern) {
      int fromX = (int)pattern.getX();
      int fromY = (int)pattern.getY();
      int toX = (int)otherPattern.getX();
      int toY = (int)otherPattern.getY();
      float forward = this.measureBothDirections(fromX, fromY, toX, toY);
      // The backward pass starts at the other pattern and heads back toward the first, so the
      // pixels sampled differ from the forward pass.
      float backward = this.measureBothDirections((int)otherPattern.getX(), toY, (int)pattern.getX(), fromY);
      // If one direction gives NaN (no complete run found), only the other is used, divided by 7.
      // If both are NaN the result is NaN.
      if (Float.isNaN(forward)) {
         return backward / 7.0F;
      } else {
         return Float.isNaN(backward) ? forward / 7.0F : (forward + backward) / 14.0F;
      }
   }

   /**
    * Turns a sampled QR bit matrix into text and bytes. The steps are: unmask, mark the function
    * patterns, read codewords in zigzag order, de-interleave them into blocks, correct errors per
    * block, and parse mode segments. Format problems raise FormatException and uncorrectable
    * blocks raise ChecksumException.
    */
   public DecoderResult decodeMatrix(DeviceConnectHolder parser, EnumMap hints) throws FormatException, ChecksumException {
      Version version = parser.readVersion();
      FormatInfo formatInfo = parser.readFormat();
      FormatInfo maskInfo = parser.readFormat();
      Version layoutVersion = parser.readVersion();
      // The mask index from the format info is mapped through MessageCodeMapper to the mask
      // pattern that MaskPattern.isMasked tests.
      int dataMask = MessageCodeMapper.valuesOf(8)[maskInfo.maskIndex];
      BitMatrix bits = parser.matrix;
      int dimension = bits.height;

      // undo the data mask
      for (int row = 0; row < dimension; row++) {
         for (int col = 0; col < dimension; col++) {
            if (MaskPattern.isMasked(dataMask, row, col)) {
               // Flipping every masked module undoes the XOR mask. Applying it twice would restore
               // the masked data, so this must run exactly once per parse.
               bits.flip(col, row);
            }
         }
      }

      // mark the function patterns, which carry no data
      int sideBase = layoutVersion.getVersionNumber() * 4;
      // QR side length is 4 * version + 17. For version 1 that gives 21; for version 7, sideBase
      // 28 gives side 45.
      int side = sideBase + 17;
      BitMatrix functionPattern = new BitMatrix(side, side);
      // The three 9x9 and 8x9 regions cover the finder patterns, their separators and the
      // format-information areas. farEdge equals side - 8, so for version 1 the right-hand region
      // starts at column 13.
      functionPattern.setRegion(0, 0, 9, 9);
      int farEdge = sideBase + 9;
      functionPattern.setRegion(farEdge, 0, 8, 9);
      functionPattern.setRegion(0, farEdge, 9, 8);
      int[] centers = layoutVersion.getAlignmentPatternCenters();
      int centerCount = centers.length;
      for (int x = 0; x < centerCount; x++) {
         int top = centers[x] - 2;
         for (int y = 0; y < centerCount; y++) {
            // Skips alignment positions that would overlap a finder pattern: the first-first,
            // first-last and last-first centre pairs. Every other centre pair marks a 5x5 block
            // around it.
            if ((x != 0 || y != 0 && y != centerCount - 1) && (x != centerCount - 1 || y != 0)) {
               functionPattern.setRegion(centers[y] - 2, top, 5, 5);
            }
         }
      }
      // These two strips are the timing patterns along row 6 and column 6, between the finder
      // areas.
      functionPattern.setRegion(6, 9, 1, sideBase);
      functionPattern.setRegion(9, 6, sideBase, 1);
      // Only versions 7 and above carry the two 3x6 version-information blocks. For version 7 they
      // start at offset 34.
      if (layoutVersion.getVersionNumber() > 6) {
         int versionEdge = sideBase + 6;
         functionPattern.setRegion(versionEdge, 0, 3, 6);
         functionPattern.setRegion(0, versionEdge, 6, 3);
      }

      // read the codewords in two-column strips, alternating upwards and downwards
      int totalCodewords = layoutVersion.getTotalCodewords();
      byte[] codewords = new byte[totalCodewords];
      int column;
      // Reading starts at the rightmost column pair, moving up from the bottom row.
      int lastIndex = column = dimension - 1;
      int readingUp = 1;
      int codewordCount = 0;
      int currentByte = 0;
      int bitsRead = 0;
      for (; column > 0; column -= 2) {
         // Column 6 holds the vertical timing pattern, so the column pair shifts left by one to
         // step over it.
         if (column == 6) {
            column--;
         }
         for (int count = 0; count < dimension; count++) {
            int row;
            if (readingUp != 0) {
               row = lastIndex - count;
            } else {
               row = count;
            }
            for (int offset = 0; offset < 2; offset++) {
               int x = column - offset;
               // Function-pattern modules are skipped. Bits from the other modules are shifted in
               // most significant bit first, and every eighth bit completes a codeword.
               if (!functionPattern.get(x, row)) {
                  bitsRead++;
                  currentByte <<= 1;
                  if (bits.get(x, row)) {
                     currentByte |= 1;
                  }
                  if (bitsRead == 8) {
                     codewords[codewordCount] = (byte)currentByte;
                     codewordCount++;
                     currentByte = 0;
                     bitsRead = 0;
                  }
               }
            }
         }
         // Each two-column strip reverses vertical direction, giving the zigzag placement order.
         readingUp ^= 1;
      }
      // A count that differs from the version's expected total means the layout or version was
      // misread.
      if (codewordCount != totalCodewords) {
         throw FormatException.getFormatInstance();
      }
      if (totalCodewords != version.getTotalCodewords()) {
         throw new IllegalArgumentException();
      }

      // split the interleaved codewords into blocks
      int ecLevel = formatInfo.ecLevel;
      int levelIndex = MessageCodeMapper.ordinalOf(ecLevel);
      // The error-correction level selects this version's block layout. Each BlockSpec gives a
      // number of blocks and their data codeword count, and ecBlocks.count is the EC codewords per
      // block.
      Version.ECBlocks ecBlocks = version.getECBlocksForLevel(ErrorCorrectionLevel.values()[levelIndex]);
      Version.ECB[] specs = ecBlocks.getECBlocks();
      int totalBlocks = 0;
      for (Version.ECB spec : specs) {
         totalBlocks += spec.getCount();
      }
      CodewordBlock[] blocks = new CodewordBlock[totalBlocks];
      int specCount = specs.length;
      int specIndex = 0;
      int blockCount = 0;
      int ecPerBlock;
      while (true) {
         ecPerBlock = ecBlocks.getECCodewordsPerBlock();
         if (specIndex >= specCount) {
            break;
         }
         Version.ECB spec = specs[specIndex];
         int n = 0;
         while (n < spec.getCount()) {
            int dataCodewords = spec.getDataCodewords();
            // Each block's buffer holds its data codewords followed by the shared number of EC
            // codewords.
            byte[] blockBytes = new byte[ecPerBlock + dataCodewords];
            blocks[blockCount] = new CodewordBlock(dataCodewords, blockBytes);
            n++;
            blockCount++;
         }
         specIndex++;
      }
      // Blocks are created in spec order, so blocks[0] has the shorter length. The backward scan
      // finds the last block of that length, and every block after it is one codeword longer.
      int shorterLength = blocks[0].codewords.length;
      int lastShorter;
      for (lastShorter = totalBlocks - 1; lastShorter >= 0 && blocks[lastShorter].codewords.length != shorterLength; lastShorter--) {
      }
      int longerStart = lastShorter + 1;
      int shorterDataLength = shorterLength - ecPerBlock;
      int rawOffset = 0;
      // Data codewords are interleaved across all blocks, one from each block per round, for the
      // length all blocks share.
      for (int i = 0; i < shorterDataLength; i++) {
         int j = 0;
         while (j < blockCount) {
            blocks[j].codewords[i] = codewords[rawOffset];
            j++;
            rawOffset++;
         }
      }
      // Only the longer blocks receive one extra data codeword, again taken in block order.
      int j = longerStart;
      while (j < blockCount) {
         blocks[j].codewords[shorterDataLength] = codewords[rawOffset];
         j++;
         rawOffset++;
      }
      int maxLength = blocks[0].codewords.length;
      for (int i = shorterDataLength; i < maxLength; i++) {
         int k = 0;
         while (k < blockCount) {
            // The EC codewords come last in the stream. In the longer blocks they sit one position
            // later, because of the extra data byte.
            int target = k < longerStart ? i : i + 1;
            blocks[k].codewords[target] = codewords[rawOffset];
            k++;
            rawOffset++;
         }
      }

      // correct errors block by block and gather the data codewords
      int totalBytes = 0;
      for (int i = 0; i < totalBlocks; i++) {
         totalBytes += blocks[i].dataCount;
      }
      byte[] resultBytes = new byte[totalBytes];
      int errorsCorrected = 0;
      int resultOffset = 0;
      for (int i = 0; i < totalBlocks; i++) {
         CodewordBlock block = blocks[i];
         byte[] blockCodewords = block.codewords;
         int length = blockCodewords.length;
         int[] received = new int[length];
         // Bytes are masked with 0xff so the decoder sees values 0-255 instead of negative Java
         // bytes.
         for (int k = 0; k < length; k++) {
            received[k] = blockCodewords[k] & 0xff;
         }
         ReedSolomonDecoder rsDecoder = (ReedSolomonDecoder)this.target;
         int dataCount = block.dataCount;
         // twoS is the number of EC codewords in the block, which is the total length minus the
         // data count.
         int twoS = blockCodewords.length - dataCount;
         int corrected;
         try {
            // correctErrors repairs received in place and returns how many codewords it changed. A
            // ReedSolomonException becomes a ChecksumException, which decodeWithFallback treats as
            // a reason to retry.
            corrected = rsDecoder.decodeWithECCount(received, twoS);
         } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
         }
         // Only the corrected data part is copied back and appended to resultBytes. EC codewords
         // never appear in the output.
         for (int k = 0; k < dataCount; k++) {
            blockCodewords[k] = (byte)received[k];
         }
         errorsCorrected += corrected;
         int k = 0;
         while (k < dataCount) {
            resultBytes[resultOffset] = blockCodewords[k];
            k++;
            resultOffset++;
         }
      }

      // parse the segments of the data stream
      char[] charTable = SegmentParser.charTable;
      BitSource bitSource = new BitSource(resultBytes);
      StringBuilder text = new StringBuilder(50);
      ArrayList byteSegments = new ArrayList<>(1);
      // These values carry across segments: FNC1 flags, structured-append sequence and parity (-1
      // when absent), and the active ECI charset used by later byte segments.
      boolean fc1InEffect = false;
      int fc1FirstPosition = 0;
      int fc1SecondPosition = 0;
      int parityData = -1;
      CharacterSetECI currentEci = null;
      int sequenceNumber = -1;
      Mode mode;
      try {
         do {
            // When fewer than 4 bits remain, the stream is treated as ending with an implicit
            // terminator.
            if (bitSource.available() >= 4) {
               switch (bitSource.readBits(4)) {
                  case 0:
                     mode = Mode.TERMINATOR;
                     break;
                  case 1:
                     mode = Mode.NUMERIC;
                     break;
                  case 2:
                     mode = Mode.ALPHANUMERIC;
                     break;
                  case 3:
                     mode = Mode.STRUCTURED_APPEND;
                     break;
                  case 4:
                     mode = Mode.BYTE;
                     break;
                  case 5:
                     mode = Mode.FNC1_FIRST_POSITION;
                     break;
                  case 6:
                  // Indicator 6, and any value not listed, throws IllegalArgumentException. The
                  // catch at the end of the loop turns it into a FormatException.
                  default:
                     throw new IllegalArgumentException();
                  case 7:
                     mode = Mode.ECI;
                     break;
                  case 8:
                     mode = Mode.KANJI;
                     break;
                  case 9:
                     mode = Mode.FNC1_SECOND_POSITION;
                     break;
                  case 13:
                     mode = Mode.HANZI;
               }
            } else {
               mode = Mode.TERMINATOR;
            }

            // getCharacterCountBits gives the width of the length field, picked by version range.
            int ordinal = mode.ordinal();
            // The ordinal-3 branch needs 16 bits and reads an 8-bit sequence number followed by an
            // 8-bit parity value.
            if (ordinal == 3) {
               if (bitSource.available() < 16) {
                  throw FormatException.getFormatInstance();
               }
               sequenceNumber = bitSource.readBits(8);
               parityData = bitSource.readBits(8);
            } else if (ordinal == 5) {
               int firstByte = bitSource.readBits(8);
               int eciValue;
               // ECI values take 1, 2 or 3 bytes, chosen by the leading bits 0, 10 or 110. For
               // example, first byte 0x81 followed by 0x23 gives (0x01 << 8) | 0x23 = 291.
               if ((firstByte & 0x80) == 0) {
                  eciValue = firstByte & 0x7f;
               } else if ((firstByte & 0xc0) == 128) {
                  eciValue = (firstByte & 0x3f) << 8 | bitSource.readBits(8);
               } else {
                  if ((firstByte & 0xe0) != 192) {
                     throw FormatException.getFormatInstance();
                  }
                  eciValue = (firstByte & 0x1f) << 16 | bitSource.readBits(16);
               }
               currentEci = CharacterSetECI.getCharacterSetECIByValue(eciValue);
               // An ECI value with no known charset stops decoding rather than falling back to a
               // default.
               if (currentEci == null) {
                  throw FormatException.getFormatInstance();
               }
            } else if (ordinal == 7) {
               // The FNC1 branches only set flags. fc1InEffect changes how alphanumeric segments
               // are decoded, and the positions feed the symbology modifier.
               fc1InEffect = true;
               fc1FirstPosition = 1;
            } else if (ordinal == 8) {
               fc1InEffect = true;
               fc1SecondPosition = 1;
            } else if (ordinal != 0) {
               // Character-count field widths depend on version: versions 1-9, 10-26 and 27-40
               // each have their own.
               if (ordinal != 9) {
                  int count = bitSource.readBits(mode.getCharacterCountBits(version));
                  switch (mode.ordinal()) {
                     case 1:
                        SegmentParser.decodeNumeric(bitSource, text, count);
                        break;
                     case 2:
                        SegmentParser.decodeAlphanumeric(bitSource, text, count, fc1InEffect);
                        break;
                     case 4:
                        SegmentParser.decodeByte(bitSource, text, count, currentEci, byteSegments, hints);
                        break;
                     case 6:
                        SegmentParser.decodeKanji(bitSource, text, count);
                        break;
                     default:
                        throw FormatException.getFormatInstance();
                  }
               } else {
                  // This branch reads a 4-bit subset and then a count. Only subset 1 is decoded;
                  // other subsets consume just those two fields.
                  int subset = bitSource.readBits(4);
                  int count = bitSource.readBits(mode.getCharacterCountBits(version));
                  if (subset == 1) {
                     SegmentParser.decodeHanzi(bitSource, text, count);
                  }
               }
            }
         } while (mode != Mode.TERMINATOR);
      } catch (IllegalArgumentException e) {
         throw FormatException.getFormatInstance();
      }

      // The modifier is 1, 3 or 5 (plain, FNC1 first, FNC1 second) and rises by one when an ECI
      // segment was seen. For example, ECI with FNC1 first gives 4.
      int symbologyModifier = currentEci != null
            ? fc1FirstPosition != 0 ? 4 : fc1SecondPosition != 0 ? 6 : 2
            : fc1FirstPosition != 0 ? 3 : fc1SecondPosition != 0 ? 5 : 1;
      String decodedText = text.toString();
      // No byte segments gives null rather than an empty list.
      ArrayList segments = byteSegments.isEmpty() ? null : byteSegments;
      String ecName;
      // EC levels 1-4 map to L, M, Q and H. Any other value throws a NullPointerException through
      // `throw null`.
      switch (ecLevel) {
         case 1:
            ecName = "L";
            break;
         case 2:
            ecName = "M";
            break;
         case 3:
            ecName = "Q";
            break;
         case 4:
            ecName = "H";
            break;
         default:
            throw null;
      }
      DecoderResult decoded = new DecoderResult(resultBytes, decodedText, segments, ecName, sequenceNumber, parityData, symbologyModifier);
      decoded.setErrorsCorrected(errorsCorrected);
      return decoded;
   }

   /**
    * Tries a normal decode first. If that fails, it decodes again with the matrix mirrored. If the
    * mirrored attempt also fails, the first attempt's exception is rethrown.
    */
   public DecoderResult decodeWithFallback(BitMatrix matrix, EnumMap hints) throws FormatException, ChecksumException {
      DeviceConnectHolder parser = new DeviceConnectHolder(matrix);
      FormatException formatException = null;
      ChecksumException checksumException = null;
      try {
         return this.decodeMatrix(parser, hints);
      } catch (FormatException e) {
         formatException = e;
      } catch (ChecksumException e) {
         checksumException = e;
      }

      // retry with the symbol read as a mirror image
      try {
         // The mask applied by the failed attempt is reverted, and the cached version and format
         // are cleared so they are read again in mirrored mode.
         parser.remask();
         parser.version = null;
         parser.formatInfo = null;
         parser.mirrored = true;
         parser.readVersion();
         parser.readFormat();
         int y = 0;
         // Transposes the square matrix in place by swapping each pair (x, y) and (y, x) that
         // differ. Equal pairs need no flip.
         while (true) {
            BitMatrix bitMatrix = parser.matrix;
            if (y >= bitMatrix.width) {
               break;
            }
            int x;
            int nextY = x = y + 1;
            for (; x < bitMatrix.height; x++) {
               if (bitMatrix.get(y, x) != bitMatrix.get(x, y)) {
                  bitMatrix.flip(x, y);
                  bitMatrix.flip(y, x);
               }
            }
            y = nextY;
         }
         DecoderResult decoderResult = this.decodeMatrix(parser, hints);
         // The QrMetadata marks the result as read from the mirrored symbol.
         decoderResult.setOther(new QrMetadata());
         return decoderResult;
      } catch (FormatException | ChecksumException e) {
         // A FormatException from the first attempt takes priority over its ChecksumException.
         // Exceptions from the retry are dropped.
         if (formatException != null) {
            throw formatException;
         }
         throw checksumException;
      }
   }

   @Override
   public void onPause() {
      y1.RtspMediaPeriod period = (y1.RtspMediaPeriod)this.target;
      period.handler.post(new PeriodTask(period, 0));
   }

   /**
    * Searches a square window around an estimated alignment-pattern position for a 1:1:1
    * black-white-black run. For example, with moduleSize 4 and allowanceFactor 4 the allowance is
    * 16, so estimatedX 100 gives left 84 and width 32, while anything under 12 pixels throws
    * NotFoundException.
    */
   public AlignmentMark detectLocation(float moduleSize, int estimatedX, int estimatedY, float allowanceFactor) throws NotFoundException {
      int allowance = (int)(allowanceFactor * moduleSize);
      int left = Math.max(0, estimatedX - allowance);
      BitMatrix image = (BitMatrix)this.target;
      int width = Math.min(image.width - 1, estimatedX + allowance) - left;
      float minSize = 3.0F * moduleSize;
      if (width < minSize) {
         throw NotFoundException.getNotFoundInstance();
      }
      int top = Math.max(0, estimatedY - allowance);
      int height = Math.min(image.height - 1, estimatedY + allowance) - top;
      if (height < minSize) {
         throw NotFoundException.getNotFoundInstance();
      }
      AlignmentSearch finder = new AlignmentSearch((BitMatrix)this.target, left, top, width, height, moduleSize);
      int searchWidth = finder.width;
      int startX = finder.startX;
      int maxJ = searchWidth + startX;
      int searchHeight = finder.height;
      int middleI = searchHeight / 2 + finder.startY;
      int[] stateCount = new int[3];
      AlignmentMark confirmed;
      // scan rows outwards from the middle, alternating below and above
      for (int iGen = 0; iGen < searchHeight; iGen++) {
         // Rows are visited from the window's middle outward: offsets 0, -1, +1, -2, +2 and so on,
         // so rows near the estimate are tried first.
         int i = ((iGen & 1) == 0 ? (iGen + 1) / 2 : -((iGen + 1) / 2)) + middleI;
         stateCount[0] = 0;
         stateCount[1] = 0;
         stateCount[2] = 0;
         int j = startX;
         BitMatrix grid;
         while (true) {
            grid = finder.matrix;
            // Leading white pixels are skipped, so counting starts at the first black pixel of the
            // row.
            if (j >= maxJ || grid.get(j, i)) {
               break;
            }
            j++;
         }
         int currentState = 0;
         // stateCount holds the lengths of the current three runs. When a black pixel follows a
         // completed third run, the runs are checked and confirmed with a cross-check before
         // counting continues.
         for (; j < maxJ; j++) {
            if (grid.get(j, i)) {
               if (currentState == 1) {
                  stateCount[1]++;
               } else if (currentState == 2) {
                  if (finder.isCrossPattern(stateCount)) {
                     confirmed = finder.checkCandidate(i, j, stateCount);
                     if (confirmed != null) {
                        return confirmed;
                     }
                  }
                  // On a failed match, the last run becomes the first one and counting continues,
                  // so overlapping candidates are not missed.
                  stateCount[0] = stateCount[2];
                  stateCount[1] = 1;
                  stateCount[2] = 0;
                  currentState = 1;
               } else {
                  currentState++;
                  stateCount[currentState]++;
               }
            } else {
               if (currentState == 1) {
                  currentState++;
               }
               stateCount[currentState]++;
            }
         }
         // A run pattern that reaches the window edge is still checked, with maxJ as its end
         // column.
         if (finder.isCrossPattern(stateCount)) {
            confirmed = finder.checkCandidate(i, maxJ, stateCount);
            if (confirmed != null) {
               return confirmed;
            }
         }
      }
      // If no candidate was confirmed, the first entry in the finder's candidate list is returned
      // instead of failing. An empty list throws NotFoundException.
      ArrayList candidates = finder.candidates;
      if (candidates.isEmpty()) {
         throw NotFoundException.getNotFoundInstance();
      }
      confirmed = (AlignmentMark)candidates.get(0);
      return confirmed;
   }

   /**
    * Returns null unless is_logged_in is true. Missing name, phone or avatar fall back to fixed
    * placeholder labels or an empty string.
    */
   public UserInfo loadLoggedInUser() {
      UserInfo localInfo = null;
      if (((SharedPreferences)this.target).getBoolean("is_logged_in", false)) {
         localInfo = new UserInfo();
         localInfo.setName(((SharedPreferences)this.target).getString("user_name", "用户昵称"));
         localInfo.setPhone(((SharedPreferences)this.target).getString("user_phone", "手机号："));
         localInfo.setAvatarUrl(((SharedPreferences)this.target).getString("user_avatar", ""));
      }
      return localInfo;
   }

   @Override
   public void onDisabled(DiagnosticInfo info) {
   }

   /**
    * Removes only the hover action that onItemHoverEnter posted with this menu as its token,
    * leaving other menus' actions untouched.
    */
   @Override
   public void onItemHoverExit(MenuBuilder menu, MenuItem item) {
      ((CascadingPopup)this.target).hoverHandler.removeCallbacksAndMessages(menu);
   }

   @Override
   public void onReceived(String text) {
   }

   @Override
   public void onUpdated(String text, String original) {
   }

   /**
    * Cancels the connect timeout before anything else, so a late timeout cannot undo the connected
    * state set here.
    */
   @Override
   public void onWifiConnected(String ssid) {
      DispatchingCallback holder = (DispatchingCallback) this.target;
      ((FileFragment) holder.secondary).cancelConnectTimeout();
      String event = "session_ap_wifi_connected ssid=" + ssid;
      FileFragment fileFragment = (FileFragment) holder.secondary;
      fileFragment.logSessionEvent(event);
      fileFragment.wifiConnected = true;
      fileFragment.connectedSsid = ssid;
      if (fileFragment.getActivity() != null) {
         // The UI task runs only while the fragment is attached to an activity. The file loading
         // below does not depend on that.
         fileFragment.getActivity().runOnUiThread(new WifiReconnectTask(this, 0));
      }
      // Files are loaded immediately and a delayed reload is also scheduled. The two reason
      // strings tell the calls apart in the logs.
      fileFragment.loadFiles("wifi_connected_callback");
      fileFragment.scheduleFileReload("wifi_connected_callback_delay");
   }

   /**
    * Starts a follow-up chat question on a new background thread using MultiTaskRunnable mode 25.
    * The status text is set first, on the calling thread.
    */
   public void startChatQuestion(String questionJson, String mode, VisualMemory config) {
      Log.d("DraggableComponent", "[VisualMode] 决策=Chat追问");
      VoiceCommandView component = (VoiceCommandView)this.target;
      // Only the first 80 characters are logged. Math.min keeps substring valid for shorter JSON.
      Log.d("DraggableComponent", "[VisualMode] Chat: " + questionJson.substring(0, Math.min(80, questionJson.length())) + "...");
      component.statusText.setText((CharSequence)"Processing...");
      MultiTaskRunnable task = new MultiTaskRunnable(component, config, questionJson, mode, 25);
      new Thread((Runnable)task).start();
   }

   @Override
   public Object convert(Object value) throws IOException {
      ResponseBody body = (ResponseBody)value;
      // charStream creates the BOM-aware reader once and caches it on the body, so a second
      // conversion of the same body reuses it. The content type's charset is used when it is
      // present and known; a missing content type, missing charset or unknown name all fall back
      // to UTF-8.
      Reader reader = body.charStream();
      JsonReader jsonReader = new JsonReader(reader);
      // Parsing is strict, so malformed JSON fails instead of being read leniently.
      jsonReader.setLenient(false);
      Object result;
      try {
         result = ((JsonTypeAdapter)this.target).read(jsonReader);
         // If the next token is anything other than the end of the document, input is left over
         // and a JsonIOException is thrown.
         if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
            throw new JsonIOException("JSON document was not fully consumed.");
         }
      } finally {
         // The body is closed whether reading succeeds or throws.
         body.close();
      }
      return result;
   }

   /**
    * Stores the failure as the period's preparationError. The original exception, if any, becomes
    * the cause of the new IOException.
    */
   public void setError(String errorMessage, IOException error) {
      Object payload;
      if (error == null) {
         payload = new IOException(errorMessage);
      } else {
         payload = new IOException(errorMessage, error);
      }
      ((y1.RtspMediaPeriod)this.target).preparationError = (IOException)payload;
   }

   /**
    * Network failures report a fixed message: kind 0 for music creation, kind 1 for uploads with
    * the exception message, and default for room members.
    */
   @Override
   public void onFailure(Call call, IOException e) {
      switch (this.kind) {
         case 0: {
            Log.w("MusicCreationApi", "create failed: " + e.getMessage());
            NetworkUtils.postResult((DispatchingCallback) this.target, "网络请求失败，请检查网络后重试");
            break;
         }
         case 1:
            Log.e("PostApi", "上传失败: " + e.getMessage());
            HttpApi.notifyError((RequestCallback)this.target, "上传失败: " + e.getMessage());
            break;
         default:
            Log.e("RoomManager", "获取房间成员失败", e);
            // The room-member role allows a null target, in which case the failure is only logged.
            if (this.target != null) {
               ((ListCallback) this.target).onError("网络错误: " + e.getMessage());
            }
            break;
      }
   }

   @Override
   public void onResponse(Call call, Response response) throws IOException {
      switch (this.kind) {
         case 0: {
            // The body string can be read only once, so it is captured before branching. A null
            // body becomes an empty string.
            final String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
               NetworkUtils.postResult((DispatchingCallback) this.target, NetworkUtils.parseErrorMessage(response.code(), body));
            } else {
               try {
                  JSONObject json = new JSONObject(body);
                  MusicTask task = NetworkUtils.parseMusicTask(json);
                  // A parsed task is delivered on the main handler using CallbackDispatcher code
                  // 23. Any parse exception becomes a generic format-error message.
                  NetworkUtils.mainHandler.post(new CallbackDispatcher((DispatchingCallback) this.target, 23, task));
               } catch (Exception e) {
                  Log.w("MusicCreationApi", "create parse failed: " + e.getMessage() + " body=" + body);
                  NetworkUtils.postResult((DispatchingCallback) this.target, "服务端返回格式错误");
               }
            }
            break;
         }
         case 1: {
            String body2 = response.body() != null ? response.body().string() : "";
            Log.d("PostApi", "上传 " + response.code() + " -> " + body2);
            // Only 2xx codes count as success here. Other codes produce a message built from the
            // code and body.
            if (response.code() < 200 || response.code() >= 300) {
               HttpApi.notifyError((RequestCallback) this.target, HttpApi.buildHttpErrorMessage(response.code(), body2));
               break;
            }
            try {
               JSONObject json = new JSONObject(body2);
               String path = json.optString("path", "");
               // A 2xx response whose JSON lacks a non-empty path is still reported as an error.
               if (TextUtils.isEmpty((CharSequence) path)) {
                  HttpApi.notifyError((RequestCallback) this.target, "上传响应缺少 path");
               } else {
                  HttpApi.notifySuccess((RequestCallback) this.target, path);
               }
            } catch (Exception e) {
               HttpApi.notifyError((RequestCallback) this.target, "解析上传响应失败: " + e.getMessage());
            }
            break;
         }
         default:
            // Room-member responses come in two forms: a bare JSON array, or an object with code
            // and data fields.
            ListCallback callback = (ListCallback) this.target;
            String responseBody = response.body().string();
            LogUtil.logWithPrefix("获取房间成员响应: ", responseBody, "RoomManager");
            try {
               ArrayList<Friend> members = new ArrayList<>();
               JSONArray dataArray;
               if (responseBody.trim().startsWith("[")) {
                  dataArray = new JSONArray(responseBody);
                  for (int i = 0; i < dataArray.length(); ++i) {
                     JSONObject item = dataArray.getJSONObject(i);
                     Friend friend = new Friend();
                     // In the bare-array form userId is required: getString throws JSONException
                     // when it is missing, and the whole request then ends in onError.
                     friend.setUserid(item.getString("userId"));
                     friend.setRole(item.optString("role", "member"));
                     friend.setOnline(item.optBoolean("online", false));
                     friend.setJoinTime(item.optString("joinTime", ""));
                     friend.setLastActiveTime(item.optString("lastActiveTime", ""));
                     friend.markAsRoomMember();
                     members.add(friend);
                  }
               } else {
                  JSONObject root = new JSONObject(responseBody);
                  // The object form is accepted only with code 200 or 0. A missing code reads as
                  // -1 and is rejected.
                  if (root.optInt("code", -1) != 200 && root.optInt("code", -1) != 0) {
                     String errorMsg = root.optString("message", "获取房间成员失败");
                     Log.e("RoomManager", "获取房间成员失败: " + errorMsg);
                     if (callback != null) {
                        callback.onError(errorMsg);
                     }
                     break;
                  }
                  // data may be an array, an object holding a members array, or a single object
                  // that is wrapped as a one-element list. Any other type yields an empty list.
                  Object dataObj = root.opt("data");
                  if (dataObj instanceof JSONArray) {
                     dataArray = (JSONArray) dataObj;
                  } else if (dataObj instanceof JSONObject) {
                     Log.w("RoomManager", "data 字段不是数组，尝试从 members 字段获取");
                     JSONArray membersArray = ((JSONObject) dataObj).optJSONArray("members");
                     if (membersArray == null) {
                        membersArray = new JSONArray();
                        membersArray.put(dataObj);
                     }
                     dataArray = membersArray;
                  } else {
                     Log.e("RoomManager", "未知的 data 字段类型: " + (dataObj != null ? dataObj.getClass().getSimpleName() : "null"));
                     dataArray = new JSONArray();
                  }
                  for (int i = 0; i < dataArray.length(); ++i) {
                     JSONObject item = dataArray.getJSONObject(i);
                     Friend friend = new Friend();
                     // When userId is empty, id and then username are tried. If all three are
                     // empty, the member keeps an empty id.
                     String userId = item.optString("userId");
                     if (userId.isEmpty()) {
                        userId = item.optString("id");
                     }
                     if (userId.isEmpty()) {
                        userId = item.optString("username");
                     }
                     friend.setUserid(userId);
                     friend.setRole(item.optString("role", "member"));
                     friend.setOnline(item.optBoolean("online", false));
                     friend.setJoinTime(item.optString("joinTime", ""));
                     friend.setLastActiveTime(item.optString("lastActiveTime", ""));
                     friend.markAsRoomMember();
                     members.add(friend);
                  }
               }
               if (callback != null) {
                  callback.onResult(members);
               }
            } catch (JSONException e2) {
               Log.e("RoomManager", "解析房间成员响应失败", e2);
               if (callback != null) {
                  callback.onError("解析响应失败");
               }
            }
            break;
      }
   }

   /**
    * A null profile skips saving. Marking as synced and finishing the task happen on both paths.
    */
   @Override
   public void onSuccess(Object value) {
      UserProfile userProfile = (UserProfile) value;
      ActionHandler onSuccessAction = (ActionHandler) this.target;
      if (userProfile != null) {
         ProfileSync.saveUserId((Context) onSuccessAction.owner, userProfile.getUserId());
         String nickname = userProfile.getNickname();
         String phone = userProfile.getPhone();
         String avatar = userProfile.getAvatar();
         ProfileSync.saveProfile((Context) onSuccessAction.owner, nickname, phone, avatar);
      }
      ProfileSync.markSynced((Context) onSuccessAction.owner);
      ProfileSync.postToMain((MatchesTask) onSuccessAction.payload);
   }

   /**
    * Before preparation the error is stored and loading stops. After preparation a bind failure is
    * retried, and any other error becomes the playback exception.
    */
   @Override
   public O1.LoadErrorAction onLoadError(O1.LoadTask loadable, IOException error, int errorCount) {
      y1.RtpDataLoadable rtpLoadable = (y1.RtpDataLoadable)loadable;
      y1.RtspMediaPeriod period = (y1.RtspMediaPeriod)this.target;
      if (!period.prepared) {
         period.preparationError = error;
      } else if (error.getCause() instanceof BindException) {
         // The counter is tested before it is incremented, so counts 0, 1 and 2 retry. The fourth
         // bind failure returns DONT_RETRY without recording an exception.
         if (period.portBindingRetryCount++ < 3) {
            return O1.LoadErrorActions.RETRY;
         }
      } else {
         period.playbackException = new RtspMediaSource.RtspPlaybackException(rtpLoadable.track.uri.toString(), error);
      }

      return O1.LoadErrorActions.DONT_RETRY;
   }

   /**
    * Handles a failed Wi-Fi connection in this order: permission failure, connected but API
    * unreachable, retry, and finally a UI report.
    */
   @Override
   public void onWifiConnectFailed(String ssid, String reason) {
      DispatchingCallback holder = (DispatchingCallback) this.target;
      ((FileFragment) holder.secondary).cancelConnectTimeout();
      String event = "session_ap_wifi_connect_failed ssid=" + ssid + ", error=" + reason;
      FileFragment fileFragment = (FileFragment) holder.secondary;
      fileFragment.logSessionEvent(event);
      // A permission reason stops and resets the import, with no retry.
      if (reason != null && reason.contains("权限")) {
         Log.e("FileFragment", "设备WiFi权限被拒，终止导入: " + reason);
         fileFragment.logSessionEvent("session_ap_permission_denied");
         fileFragment.stopImport();
         fileFragment.resetImportState();
         fileFragment.showError("缺少WiFi权限，请到系统设置允许后重试");
      } else if (reason != null && reason.contains("设备WiFi已连接但设备API不可达")) {
         fileFragment.wifiConnected = true;
         fileFragment.connectedSsid = ssid;
         Log.w("FileFragment", "WiFi已连接但API暂不可达，转入文件列表自动重试");
         fileFragment.loadFiles("wifi_connected_api_unreachable");
         fileFragment.scheduleFileReload("wifi_connected_api_unreachable_delay");
      } else if (fileFragment.wifiRetryCount < 2) {
         fileFragment.wifiRetryCount = fileFragment.wifiRetryCount + 1;
         fileFragment.logSessionEvent("session_ap_wifi_connect_failed_retry count=" + fileFragment.wifiRetryCount);
         Log.w("FileFragment", "WiFi连接失败，自动重试第" + fileFragment.wifiRetryCount + "次: " + reason);
         MainActivity activity = (MainActivity) holder.primary;
         activity.resetWifiConnectionStateFlags();
         activity.resetWifiApInfoDeliveryKey();
         fileFragment.wifiConnected = false;
         fileFragment.connectedSsid = null;
         if (fileFragment.retryHandler == null) {
            fileFragment.retryHandler = new Handler(Looper.getMainLooper());
         }
         // Pending retries are cleared before posting, so only one reconnect runs, 3 seconds
         // later.
         fileFragment.retryHandler.removeCallbacksAndMessages((Object)null);
         fileFragment.retryHandler.postDelayed(new WifiReconnectTask(this, 1), 3000L);
      } else if (fileFragment.getActivity() != null) {
         fileFragment.getActivity().runOnUiThread(new ServiceTask(this, 17, reason));
      }
   }

   /**
    * The prompt is stored on the component before recapture is called.
    */
   public void onRetryWithPrompt(String customPrompt) {
      Log.d("DraggableComponent", "[VisualMode] 决策=重新拍照, prompt=" + customPrompt);
      VoiceCommandView component = (VoiceCommandView)this.target;
      component.customPrompt = customPrompt;
      component.runImageRecognition();
   }

   /**
    * Walks the line from the start point in integer steps. Moving from the start, it first waits
    * for a white pixel, then a black pixel, then a white pixel again, and returns the distance at
    * that last change. NaN means the pattern was not seen.
    */
   public float measureBlackRun(int fromX, int fromY, int toX, int toY) {
      // walk the line with Bresenham's algorithm, counting black-white-black transitions
      int steep;
      // When the line is steeper than 45°, x and y swap roles, so the walk always steps one pixel
      // along the longer axis.
      if (Math.abs(toY - fromY) > Math.abs(toX - fromX)) {
         steep = 1;
      } else {
         steep = 0;
      }

      int majorStart;
      int majorEnd;
      int minorStart;
      int minorEnd;
      if (steep != 0) {
         majorStart = fromY;
         majorEnd = toY;
         minorStart = fromX;
         minorEnd = toX;
      } else {
         majorStart = fromX;
         minorStart = fromY;
         majorEnd = toX;
         minorEnd = toY;
      }

      int dx = Math.abs(majorEnd - majorStart);
      int dy = Math.abs(minorEnd - minorStart);
      // Starting the error at -dx/2 rounds the minor coordinate to the nearest pixel along the
      // line.
      int error = -dx / 2;
      int yStep = -1;
      int xStep;
      if (majorStart < majorEnd) {
         xStep = 1;
      } else {
         xStep = -1;
      }
      if (minorStart < minorEnd) {
         yStep = 1;
      }

      int xLimit = majorEnd + xStep;
      int y = minorStart;
      int state = 0;
      for (int x = majorStart; x != xLimit; x += xStep) {
         int realX = steep != 0 ? y : x;
         int realY = steep != 0 ? x : y;
         boolean expectBlack;
         // States 0 and 2 look for white and state 1 looks for black. Reaching a white pixel in
         // state 2 ends the run.
         if (state == 1) {
            expectBlack = true;
         } else {
            expectBlack = false;
         }

         if (expectBlack == ((BitMatrix)this.target).get(realX, realY)) {
            if (state == 2) {
               return MathUtils.distance(x, y, majorStart, minorStart);
            }
            state++;
         }

         error += dy;
         if (error > 0) {
            // Stops when the minor coordinate would pass its end, which keeps the walk from
            // running beyond the end point.
            if (y == minorEnd) {
               break;
            }
            y += yStep;
            error -= dx;
         }
      }

      // Ending while still in the final black run counts the whole line up to its end point as the
      // run length.
      if (state == 2) {
         return MathUtils.distance(xLimit, minorEnd, majorStart, minorStart);
      } else {
         return Float.NaN;
      }
   }

   /**
    * Measures from the start toward the end point, then toward the mirror image of that point,
    * clipped to the image. The two results are added.
    */
   public float measureBothDirections(int fromX, int fromY, int toX, int toY) {
      float result = this.measureBlackRun(fromX, fromY, toX, toY);
      // mirror the end point through the start point, clipped to the image
      int otherToX = fromX - (toX - fromX);
      BitMatrix image = (BitMatrix)this.target;
      int otherToY = 0;
      float scale;
      if (otherToX < 0) {
         scale = (float)fromX / (fromX - otherToX);
         otherToX = 0;
      } else {
         int width = image.width;
         if (otherToX >= width) {
            scale = (float)(width - 1 - fromX) / (otherToX - fromX);
            width--;
            otherToX = width;
         } else {
            scale = 1.0F;
         }
      }

      float startY = fromY;
      // The y offset is shrunk by the x clipping scale, so the clipped point stays on the same
      // line.
      int rawToY = (int)(startY - (toY - fromY) * scale);
      float scaleY;
      if (rawToY < 0) {
         scaleY = startY / (fromY - rawToY);
      } else {
         int height = image.height;
         if (rawToY >= height) {
            scaleY = (float)(height - 1 - fromY) / (rawToY - fromY);
            otherToY = height - 1;
         } else {
            otherToY = rawToY;
            scaleY = 1.0F;
         }
      }

      // The start pixel is counted in both measurements, so 1 is subtracted. If either half is
      // NaN, the sum is NaN.
      return this.measureBlackRun(fromX, fromY, (int)((otherToX - fromX) * scaleY + fromX), otherToY) + result - 1.0F;
   }

   /**
    * When data was buffered, only this loadable's wrapper is canceled. When nothing was buffered
    * and TCP is not yet in use, the session is rebuilt and every active track is reloaded over a
    * fallback channel.
    */
   @Override
   public void onLoadCompleted(O1.LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs) {
      y1.RtpDataLoadable rtpLoadable = (y1.RtpDataLoadable)loadable;
      y1.RtspMediaPeriod period = (y1.RtspMediaPeriod)this.target;
      // The search stops at the first wrapper whose loadable matches. No match means nothing is
      // canceled.
      if (period.bufferedPositionUs() != 0L) {
         int index = 0;
         while (true) {
            ArrayList wrappers = period.rtspLoaderWrappers;
            if (index >= wrappers.size()) {
               return;
            }
            y1.RtspLoaderWrapper wrapper = (y1.RtspLoaderWrapper)wrappers.get(index);
            if (wrapper.loadInfo.loadable == rtpLoadable) {
               wrapper.cancelLoad();
               return;
            }
            index++;
         }
      }
      // nothing was buffered: reconnect and retry over TCP once
      if (!period.isUsingRtpTcp) {
         y1.RtspClient client = period.rtspClient;
         // The control connection is reopened and the session id and authentication state are
         // cleared, so the new connection starts a fresh session.
         try {
            client.close();
            (client.messageChannel = new y1.RtspMessageChannel(new ActionHandler(client))).open(client.openSocket(client.uri));
            client.sessionId = null;
            client.receivedAuthorizationRequest = false;
            client.rtspAuthenticationInfo = null;
         } catch (IOException e) {
            RtspMediaSource.RtspPlaybackException playbackError = new RtspMediaSource.RtspPlaybackException(e);
            ((y1.RtspMediaPeriod)client.playbackEventListener.target).playbackException = playbackError;
         }
         // Without a fallback factory, a playback exception is recorded and the wrapper lists stay
         // unchanged.
         ChannelFactory fallbackFactory = period.rtpDataChannelFactory.createFallbackFactory();
         if (fallbackFactory == null) {
            period.playbackException = new RtspMediaSource.RtspPlaybackException("No fallback data channel factory for TCP retry");
         } else {
            ArrayList wrappers = period.rtspLoaderWrappers;
            ArrayList newWrappers = new ArrayList<>(wrappers.size());
            ArrayList selected = period.selectedLoadInfos;
            ArrayList newSelected = new ArrayList<>(selected.size());
            int i = 0;
            // Each active wrapper is replaced at its index by a new one that starts loading at
            // once. Selection is carried over. Canceled wrappers are kept as they are.
            for (int index = 0; index < wrappers.size(); index++) {
               y1.RtspLoaderWrapper wrapper = (y1.RtspLoaderWrapper)wrappers.get(index);
               if (!wrapper.canceled) {
                  y1.RtpLoadInfo loadInfo = wrapper.loadInfo;
                  y1.RtspLoaderWrapper retryWrapper = new y1.RtspLoaderWrapper(period, loadInfo.track, index, fallbackFactory);
                  newWrappers.add(retryWrapper);
                  retryWrapper.startLoading();
                  if (selected.contains(loadInfo)) {
                     newSelected.add(retryWrapper.loadInfo);
                  }
               } else {
                  newWrappers.add(wrapper);
               }
            }
            // The old wrappers are copied before the list is replaced, then each one in that copy
            // is canceled.
            ImmutableList oldWrappers = ImmutableList.copyOf(wrappers);
            wrappers.clear();
            wrappers.addAll(newWrappers);
            selected.clear();
            selected.addAll(newSelected);
            for (; i < oldWrappers.size(); i++) {
               ((y1.RtspLoaderWrapper)oldWrappers.get(i)).cancelLoad();
            }
         }
         // isUsingRtpTcp is set even when the fallback failed, so the TCP retry happens at most once
         // per period.
         period.isUsingRtpTcp = true;
      }
   }

   /**
    * Returns the sample queue of the wrapper at index id. The type argument is ignored.
    */
   @Override
   public DecoderSurface track(int id, int type) {
      y1.RtspLoaderWrapper wrapper = ((y1.RtspMediaPeriod)this.target).rtspLoaderWrappers.get(id);
      return wrapper.sampleQueue;
   }
}
