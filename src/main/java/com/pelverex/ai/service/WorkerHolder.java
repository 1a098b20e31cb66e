/*
 * Gathers many unrelated workers in one class. The final kind field, fixed by the constructor
 * used, picks the behaviour, and the three Object slots context, payload and extra hold per-kind
 * state that each method casts to the type it expects. Bit-level kinds pull the data regions out
 * of a Data Matrix symbol and read its codewords (kind 14), and decode a barcode's general-purpose
 * field through decodeAll and decodeSegment, which share one cursor and one buffer (kind 19).
 * Media kinds adapt a MediaCodec (15), write timestamped section samples (12) and pick an
 * extractor by sniffing (23). Other kinds measure constraint layouts, read trimmed lines, allocate
 * objects for Gson without constructors, raise BLE events, and route OkHttp and text callbacks,
 * switching on kind, to handlers or listeners.
 */
package com.pelverex.ai.service;

import com.google.android.exoplayer2.C;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.gson.JsonObject;
import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.DispatchRunnable;
import com.pelverex.ai.LoginResponseHandler;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.UiTaskRunnable;
import com.pelverex.ai.WeChatBindPhoneCallback;
import com.pelverex.ai.model.KefuAuthResponse;
import com.pelverex.ai.util.JsonCallback;

import app.audio.ui.BleAudioFragment;
import backnav.Api34BackCallback;
import app.ui.transition.BackCallbackHelper;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import blocks.BlockResult;
import codec.Extractor;
import codec.FrameRenderedBridge;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import datamatrix.SymbolVersion;
import decoder.CryptoData;
import rssi.RssiBuilder;
import subtitle.model.SegmentState;
import events.EventBus;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.Format;
import app.logging.CallbackRunner;
import app.logging.Callback2;
import app.logging.LogUtil;
import app.ble.handler.BleHandler;
import app.ble.handler.DeviceRecord;
import icdevice.DeviceConnectState;
import icdevice.DeviceType;
import logging.LogHelper;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;
import app.speech.Checks;
import app.speech.Util2;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import parsing.ParseCursor;
import L4.ComponentHolder;
import rssexpanded.DecodedChar;
import rssexpanded.DecodedInformation;
import rssexpanded.DecodedNumeric;
import rssexpanded.FieldParser;
import text.TextTruncator;
import video.FrameRenderedListener;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multi-purpose holder whose behaviour depends on {@link #kind}; the three object slots are
 * reused with a different meaning for each kind.
 */
public final class WorkerHolder implements Callback, KefuAuthCallback, JsonCallback, ShareThumbnailCallback, SectionPayloadReader, Extractor, StringCallback, ObjectConstructor, Callback2 {
 /**
  * Shared instance created lazily by getInstance; it is the kind-20 holder whose slots are filled
  * by initHandlers.
  */
 public static WorkerHolder instance;
 /**
  * Set once per constructor and read by the switch-based callbacks (onText, onError, onFailure,
  * onResponse, invoke) to choose a branch; the single-purpose methods rely on the caller having
  * built the matching kind.
  */
 public final int kind;
 /**
  * The three slots change meaning with kind, e.g. for kind 15 payload is the MediaCodec and extra
  * and context are the cached input and output buffer arrays, while for kind 20 payload and
  * context are the main and worker handlers.
  */
 public Object context;
 public Object payload;
 public Object extra;

 /**
  * Builds the kind-20 singleton with empty slots; getInstance calls initHandlers straight after,
  * and the post methods cast the slots that step fills.
  */
 public WorkerHolder() {
   this.kind = 20;
 }

 /**
  * Generic constructor for the callback kinds; the caller must put in each slot the type the
  * matching branch casts, e.g. kind 8 needs a LoginResponseHandler in extra and the login manager
  * in context.
  */
 public WorkerHolder(int kind, Object context, Object payload, Object extra) {
   this.kind = kind;
   this.context = context;
   this.payload = payload;
   this.extra = extra;
 }

 /**
  * Same as the generic constructor, but Java picks this overload whenever the fourth argument has
  * static type String, which then lands in payload.
  */
 public WorkerHolder(int kind, Object context, Object extra, String payload) {
   this.kind = kind;
   this.context = context;
   this.extra = extra;
   this.payload = payload;
 }

 /**
  * Prepares kind-19 decoding: a cursor at bit 0 in encoding 1, which decodeSegment treats as
  * numeric because only 2 and 3 pick other encodings, plus a StringBuilder that every
  * decodeSegment call clears and reuses.
  */
 public WorkerHolder(BitArray bits) {
   this.kind = 19;
   ParseCursor baseRow = new ParseCursor(7);
   baseRow.position = 0;
   baseRow.encoding = 1;
   this.extra = baseRow;
   this.context = new StringBuilder();
   this.payload = bits;
 }

 // Splits a Data Matrix symbol into its data regions, dropping the alignment patterns.
 public WorkerHolder(BitMatrix matrix) throws FormatException {
   // Kind 14 keeps the matched version in context, the packed data bits in payload and a same-size
   // visited mask in extra for getModuleBit.
   this.kind = 14;
   int rows = matrix.getHeight();
   // Data Matrix symbols are 8 to 144 modules high with even sides; an odd height skips to the
   // throw at the end.
   if (rows >= 8 && rows <= 144) {
     if ((rows & 1) == 0) {
       int columns = matrix.getWidth();
       if ((columns & 1) != 0) {
         throw FormatException.getFormatInstance();
       }
       SymbolVersion[] versions = SymbolVersion.VERSIONS;
       // Scans the 48 entries in VERSIONS for an exact row and column match; none matching throws
       // a FormatException.
       for (int v = 0; v < 48; v++) {
         SymbolVersion version = versions[v];
         int versionRows = version.symbolSizeRows;
         if (versionRows == rows) {
           int versionColumns = version.symbolSizeColumns;
           if (versionColumns == columns) {
             this.context = version;
             if (matrix.getHeight() != versionRows) {
               throw new IllegalArgumentException("Dimension of bitMatrix must match the version size");
             }
             int regionRows = version.dataRegionSizeRows;
             // Region counts per axis; e.g. a 32x32 version with 14x14 regions gives 2 by 2
             // regions.
             int regionRowCount = versionRows / regionRows;
             int regionColumns = version.dataRegionSizeColumns;
             int regionColumnCount = versionColumns / regionColumns;
             // The packed matrix holds only data modules, so its size is count times region size
             // per axis, without the two pattern modules around each region.
             BitMatrix data = new BitMatrix(regionColumnCount * regionColumns, regionRowCount * regionRows);
             for (int regionRow = 0; regionRow < regionRowCount; regionRow++) {
               int rowOffset = regionRow * regionRows;
               for (int regionColumn = 0; regionColumn < regionColumnCount; regionColumn++) {
                 int columnOffset = regionColumn * regionColumns;
                 for (int i = 0; i < regionRows; i++) {
                   // Each region takes regionRows + 2 symbol rows, one pattern row above and
                   // below, hence the stride and the +1; e.g. regionRows 14, regionRow 1, i 0
                   // reads row 17 and writes row 14.
                   int readRow = (regionRows + 2) * regionRow + 1 + i;
                   int writeRow = rowOffset + i;
                   for (int j = 0; j < regionColumns; j++) {
                     // Columns use the same stride as rows; only set modules are copied, since the
                     // new matrix starts clear.
                     if (matrix.get((regionColumns + 2) * regionColumn + 1 + j, readRow)) {
                       data.set(columnOffset + j, writeRow);
                     }
                   }
                 }
               }
             }
             this.payload = data;
             // Starts all clear; getModuleBit marks every module it reads here.
             this.extra = new BitMatrix(data.getWidth(), data.getHeight());
             return;
           }
         }
       }
       // Valid even dimensions that match no version.
       throw FormatException.getFormatInstance();
     }
   }
   // Height outside 8..144 or odd.
   throw FormatException.getFormatInstance();
 }

 public WorkerHolder(Class callerClass, Type methodName) {
   this.kind = 18;
   this.extra = callerClass;
   this.context = methodName;
   // Tries three reflection routes in order and keeps the first that can be set up; the result
   // lives in payload and is used by construct.
   UnsafeAllocator resolver;
   try {
     // Prefer sun.misc.Unsafe.allocateInstance, which bypasses constructors.
     Class<?> unsafeCls = Class.forName("sun.misc.Unsafe");
     Field f = unsafeCls.getDeclaredField("theUnsafe");
     f.setAccessible(true);
     Object unsafe = f.get(null);
     Method alloc = unsafeCls.getMethod("allocateInstance", Class.class);
     resolver = new sytafen.com.google.gson.internal.UnsafeInstanceAllocator(alloc, unsafe);
   } catch (Exception ignored) {
     // Second route: ObjectStreamClass's constructor id for Object, so the instance is made
     // without running any constructor of the target class.
     try {
       Method getCtorId = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
       getCtorId.setAccessible(true);
       int ctorId = (Integer) getCtorId.invoke(null, Object.class);
       Method newInstance = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, int.class);
       newInstance.setAccessible(true);
       resolver = new sytafen.com.google.gson.internal.ObjectStreamClassAllocator(newInstance, ctorId);
     } catch (Exception ignored2) {
       // Third route: ObjectInputStream.newInstance with two Class arguments.
       try {
         Method newInstance = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
         newInstance.setAccessible(true);
         resolver = new sytafen.com.google.gson.internal.ObjectInputStreamAllocator(newInstance);
       } catch (Exception ignored3) {
         // Last fallback when no reflection route works.
         resolver = new sytafen.com.google.gson.internal.UnavailableAllocator();
       }
     }
   }
   // extra keeps the class to instantiate and context the Type, which construct names in its error
   // message.
   this.payload = resolver;
 }

 public WorkerHolder(Object payload, Object extra, Object context, int kind, boolean flag) {
   this.kind = kind;
   this.payload = payload;
   this.extra = extra;
   this.context = context;
 }

 /**
  * Kind-12 section reader; the initial Format carries only the MIME type, and consume swaps in a
  * copy once a timestamp offset is known.
  */
 public WorkerHolder(String sampleMimeType) {
   this.kind = 12;
   Format.Builder builder = new Format.Builder();
   builder.setSampleMimeType(sampleMimeType);
   this.payload = builder.build();
 }

 /**
  * Kind 23: payload is the factory, extra the chosen extractor (null until chosen), context the
  * input from the latest selectExtractor call.
  */
 public WorkerHolder(DefaultExtractorsFactory extractorSet) {
   this.kind = 23;
   this.payload = extractorSet;
 }

 /**
  * Back-callback holder: API 34 and up gets an Api34BackCallback, API 33 a BackCallbackHelper, and
  * older versions a null payload that users must check.
  */
 public WorkerHolder(BackCallbackHelper helper, View view) {
   this.kind = 16;
   int sdkInt = Build.VERSION.SDK_INT;
   this.payload = sdkInt >= 34 ? new Api34BackCallback() : sdkInt >= 33 ? new BackCallbackHelper() : null;
   this.extra = helper;
   this.context = view;
 }

 /**
  * Kind 24: extra is the one Measure spec that measureLayout refills each call, and context is the
  * root container that layoutView lays out.
  */
 public WorkerHolder(ConstraintWidgetContainer container) {
   this.kind = 24;
   this.payload = new ArrayList<>();
   this.extra = new BasicMeasure.Measure();
   this.context = container;
 }

 /**
  * Always sets kind to 13 whatever the first argument is; a null tag list becomes an empty list,
  * otherwise a read-only view of the given list.
  */
 public WorkerHolder(int kind, String payload, ArrayList tags, byte[] traceId) {
   this.kind = 13;
   this.payload = payload;
   this.extra = tags == null ? Collections.emptyList() : Collections.unmodifiableList(tags);
   this.context = traceId;
 }

 /**
  * Kind-15 MediaCodec adapter; below API 21 buffers come from the arrays cached here, extra for
  * input and context for output, which getInputBuffer and getOutputBuffer index into.
  */
 public WorkerHolder(MediaCodec codec) {
   this.kind = 15;
   this.payload = codec;
   // Before API 21 buffers are only reachable through the buffer arrays.
   if (Util2.sdkInt < 21) {
     this.extra = codec.getInputBuffers();
     this.context = codec.getOutputBuffers();
   }
 }

 /**
  * Kind 22, handled by the default branch of invoke: only the handler, MAC address and data are
  * kept.
  */
 public WorkerHolder(BleHandler handler, String macAddress, String unused1, String unused2, byte[] data) {
   this.kind = 22;
   this.context = handler;
   this.payload = macAddress;
   this.extra = data;
 }

 /**
  * Kind-25 line reader: queued lines in context are served before the reader in extra, and payload
  * holds the one line already fetched by hasNextLine.
  */
 public WorkerHolder(ArrayDeque pendingLines, BufferedReader reader) {
   this.kind = 25;
   this.context = pendingLines;
   this.extra = reader;
 }

 /**
  * Lazily creates the shared holder and its threads on first call.
  */
 public static WorkerHolder getInstance() {
    // Integer.valueOf(1) returns the cached box, so every call locks the same object.
    synchronized (Integer.valueOf(1)) {
      if (instance == null) {
        instance = new WorkerHolder();
        instance.initHandlers();
      }
    }
    return instance;
   }

   /**
    * Reads bitLength bits starting at pos as an unsigned value, first bit highest; e.g. bits 1,0,1
    * give 4 | 1 = 5. It does not check bounds, so callers check the remaining size first.
    */
   public static int readBits(int pos, int bitLength, BitArray bits) {
      int value = 0;

      for(int i = 0; i < bitLength; ++i) {
         if (bits.get(pos + i)) {
           value |= 1 << (bitLength - i - 1);
         }
      }

      return value;
   }

   /**
    * Fills payload with the next line if none is waiting: first from the pending queue, then from
    * the reader, skipping lines that are blank after trimming. At end of stream payload is left
    * null and false is returned; repeated calls without nextLine return the same line.
    */
   public boolean hasNextLine() throws IOException {
      if ((String)this.payload != null) {
         return true;
      } else {
         ArrayDeque pending = (ArrayDeque)this.context;
         if (!pending.isEmpty()) {
            // Queued lines are used as they are, without trimming or blank skipping.
            String queued = (String)pending.poll();
            this.payload = queued;
            return true;
         } else {
            String line;
            do {
               String raw = ((BufferedReader)this.extra).readLine();
               this.payload = raw;
               if (raw == null) {
                  return false;
               }

               // Reader lines are trimmed, and the loop goes on while the trimmed line is empty.
               line = raw.trim();
               this.payload = line;
            } while(line.isEmpty());

            return true;
         }
      }
   }

   /**
    * Builds the shared threads: payload gets a main-looper handler and context a handler on the
    * new workThread, kept in extra.
    */
   public void initHandlers() {
      new HashMap<>();
      new HashMap<>();
      Thread thread = new HandlerThread("workThread");
      this.extra = thread;
      // HandlerThread.getLooper returns null for a thread that has not started, so start must come
      // before the handler below is created.
      thread.start();
      this.payload = new Handler(Looper.getMainLooper());
      this.context = new Handler(((HandlerThread)this.extra).getLooper());
   }

   /**
    * Wraps the data reader at the given position in a new input each call and stores it for
    * getPosition. The extractor is chosen only on the first call, by sniffing, then initialised
    * with the output once; later calls just return after replacing the input.
    */
   public void selectExtractor(DataReader dataReader, Uri uri, Map<String, List<String>> responseHeaders, long position, long length, ExtractorOutput playbackSource) throws IOException {
      DefaultExtractorInput input = new DefaultExtractorInput(dataReader, position, length);
      this.context = input;
      if ((com.google.android.exoplayer2.extractor.Extractor)this.extra != null) {
         return;
      }
      DefaultExtractorsFactory extractorSet = (DefaultExtractorsFactory)this.payload;
      // Ordered by the Content-Type header's type, then the URI's, then the factory's default order.
      com.google.android.exoplayer2.extractor.Extractor[] extractors = extractorSet.createExtractors(uri, responseHeaders);
      // A single candidate is taken without sniffing.
      if (extractors.length == 1) {
         this.extra = extractors[0];
      } else {
         for (com.google.android.exoplayer2.extractor.Extractor candidate : extractors) {
            try {
               // The first candidate whose sniff returns true wins; sniff only peeks, so later
               // candidates see the same bytes.
               if (candidate.sniff(input)) {
                  this.extra = candidate;
                  break;
               }
            } catch (EOFException eofException) {
               // A stream too short to sniff just means this extractor does not apply.
            } finally {
               // Checks that sniffing moved only the peek position, not the read position, unless
               // a match was found; the peek reset then lets the next candidate start from the
               // same bytes.
               Checks.checkState((com.google.android.exoplayer2.extractor.Extractor)this.extra != null || input.getPosition() == position);
               input.resetPeekPosition();
            }
         }

         // No match: the exception lists the simple class names of all candidates, joined by
         // commas.
         if ((com.google.android.exoplayer2.extractor.Extractor)this.extra == null) {
            StringBuilder message = new StringBuilder("None of the available extractors (");
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < extractors.length; i++) {
               names.append(extractors[i].getClass().getSimpleName());
               if (i < extractors.length - 1) {
                  names.append(", ");
               }
            }

            throw new UnrecognizedInputFormatException(message.append(names.toString()).append(") could read the stream.").toString(), uri);
         }
      }

      ((com.google.android.exoplayer2.extractor.Extractor)this.extra).init(playbackSource);
   }

   /**
    * True when the bits from pos read 0,0,1,0,0, the latch between alphanumeric and ISO 646
    * encodings. Bits past the end are not checked, so a short tail like 0,0,1 still passes; with
    * no bits left at pos it returns false.
    */
   public boolean isAlphaTo646ToAlphaLatch(int pos) {
      BitArray bits = (BitArray)this.payload;
      if(pos + 1 > bits.getSize()) {
         return false;
      } else {
         for(int i = 0; i < 5 && i + pos < bits.getSize(); ++i) {
            if(i == 2) {
               if(!bits.get(pos + 2)) {
                  return false;
               }
            } else if(bits.get(pos + i)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Copies the widget's dimension behaviours and size into the shared Measure, asks the measurer
    * to fill measured values, then writes them back to the widget. A match-constraint side
    * resolved by ratio (default 4) is measured as fixed. Returns whether the measurer asked for
    * another solver pass.
    */
   public boolean measureLayout(BasicMeasure.Measurer measurer, ConstraintWidget layout, boolean forceMeasure) {
     ConstraintWidget.DimensionBehaviour[] behaviors = layout.mListDimensionBehaviors;
     BasicMeasure.Measure measerSpec = (BasicMeasure.Measure) extra;
     measerSpec.horizontalBehavior = behaviors[0];
     measerSpec.verticalBehavior = behaviors[1];
     measerSpec.horizontalDimension = layout.getWidth();
     measerSpec.verticalDimension = layout.getHeight();
     measerSpec.measuredNeedsSolverPass = false;
     measerSpec.useCurrentDimensions = forceMeasure;
     boolean horizontalMatchConstraint = measerSpec.horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
     boolean verticalMatchConstraint = measerSpec.verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
     boolean horizontalUseRatio = horizontalMatchConstraint && layout.mDimensionRatio > 0.0F;
     boolean verticalUseRatio = verticalMatchConstraint && layout.mDimensionRatio > 0.0F;
     int[] matchDefaults = layout.mResolvedMatchConstraintDefault;
     // 4: the match-constraint size resolved from the ratio.
     if (horizontalUseRatio && matchDefaults[0] == 4) {
       measerSpec.horizontalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
     }
     if (verticalUseRatio && matchDefaults[1] == 4) {
       measerSpec.verticalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
     }
     measurer.measure(layout, measerSpec);
     layout.setWidth(measerSpec.measuredWidth);
     layout.setHeight(measerSpec.measuredHeight);
     layout.setHasBaseline(measerSpec.measuredHasBaseline);
     layout.setBaselineDistance(measerSpec.measuredBaseline);
     // Called again after the measured flag, so the baseline flag the widget keeps is
     // measuredBaseline > 0.
     layout.setHasBaseline(measerSpec.measuredBaseline > 0);
     // Cleared so the reused Measure does not carry the flag into the next call.
     measerSpec.useCurrentDimensions = false;
     return measerSpec.measuredNeedsSolverPass;
   }

   /**
    * Consumes the line found by hasNextLine; clearing payload makes the next call fetch a new one.
    */
   public String nextLine() throws IOException {
      if (!this.hasNextLine()) {
         throw new NoSuchElementException();
      } else {
         String line = (String)this.payload;
         this.payload = null;
         return line;
      }
   }

   // Reads one module, wrapping positions that fall outside the symbol.
   public boolean getModuleBit(int y, int x, int w, int h) {
      // Wraps negative coordinates to the far edge with the Data Matrix shift; e.g. y -1 with w 10
      // becomes 9 and x moves by 4 - (14 & 7) = -2. y at or past w is reduced by w.
      if (y < 0) {
         y += w;
         x += 4 - (w + 4 & 7);
      }
      if (x < 0) {
         x += h;
         y += 4 - (h + 4 & 7);
      }
      if (y >= w) {
        y -= w;
      }
      ((BitMatrix)this.extra).set(x, y);
      // The module is marked in the visited mask in extra before the data bit in payload is read.
      return ((BitMatrix)this.payload).get(x, y);
   }

   // Reads the eight modules of a standard codeword placement ending at (y, x).
   public int readUtah(int y, int x, int w, int h) {
      // Reads the eight modules in this order, first one highest: (y-2,x-2), (y-2,x-1), (y-1,x-2),
      // (y-1,x-1), (y-1,x), (y,x-2), (y,x-1), (y,x), each shifted in as one bit, giving a value
      // from 0 to 255. Every read goes through getModuleBit, so wrapping and marking apply.
      int yMinus2 = y - 2;
      int xMinus2 = x - 2;
      int bits = (getModuleBit(yMinus2, xMinus2, w, h) ? 1 : 0) << 1;
      int xMinus1 = x - 1;
      bits = (getModuleBit(yMinus2, xMinus1, w, h) ? bits | 1 : bits) << 1;
      int yMinus1 = y - 1;
      bits = (getModuleBit(yMinus1, xMinus2, w, h) ? bits | 1 : bits) << 1;
      bits = (getModuleBit(yMinus1, xMinus1, w, h) ? bits | 1 : bits) << 1;
      bits = (getModuleBit(yMinus1, x, w, h) ? bits | 1 : bits) << 1;
      bits = (getModuleBit(y, xMinus2, w, h) ? bits | 1 : bits) << 1;
      bits = (getModuleBit(y, xMinus1, w, h) ? bits | 1 : bits) << 1;
      return getModuleBit(y, x, w, h) ? bits | 1 : bits;
   }

 /**
  * Plain post runs on the worker thread.
  */
 public void post(Callback2 task) {
   postToWorker(task);
 }

 /**
  * Uses the main-looper handler in payload, so getInstance must have run initHandlers first.
  */
 public void postToMain(Callback2 task) {
   ((Handler) payload).post(new CallbackRunner(task, 0));
 }

 /**
  * Uses the workThread handler in context.
  */
 public void postToWorker(Callback2 task) {
   ((Handler) context).post(new CallbackRunner(task, 1));
 }

 /**
  * Zeroes the minimum sizes so the new width and height are not clamped by them, then restores the
  * old minimums with negatives raised to 0, then lays out the container held in context.
  */
 public void layoutView(ConstraintWidgetContainer v, int width, int height) {
   int savedMinWidth = v.getMinWidth();
   int savedMinHeight = v.getMinHeight();
   v.setMinWidth(0);
   v.setMinHeight(0);
   v.setWidth(width);
   v.setHeight(height);
   v.setMinWidth((savedMinWidth < 0) ? 0 : savedMinWidth);
   v.setMinHeight((savedMinHeight < 0) ? 0 : savedMinHeight);
   ((ConstraintWidgetContainer) context).layout();
 }

   /**
    * Kind 8 handles a login reply and all other kinds a phone-binding reply; codes "200", "0" and
    * "1" mean success. For binding, success without itsid reports 1, and with itsid fills an empty
    * login or name with the id in payload, saves the reply and reports 0. Any other code passes
    * desc on, and unparsable JSON reports 2.
    */
   @Override
   public void onText(String text) {
      switch (kind) {
      default:
         WeChatBindPhoneCallback bindCallback = (WeChatBindPhoneCallback) extra;
         WeChatLoginManager manager = (WeChatLoginManager) context;
         LogHelper.warn("", text, "WeChatLoginManager");
         try {
           JSONObject responseJson = new JSONObject(text);
           String code = responseJson.optString("code", "");
           String desc;
           if ("200".equals(code) || "0".equals(code) || "1".equals(code)) {
             String itsid = responseJson.optString("itsid", "");
             if (itsid == null || itsid.isEmpty()) {
               WeChatLoginManager.runOnMain(manager, new BindResultRunnable(bindCallback, 1));
             } else {
               String login = responseJson.optString("login", "");
               boolean needPutLogin = login.isEmpty();
               String ruid = (String) payload;
               try {
                 if (needPutLogin) {
                   // Falls back to the id in payload when the reply has no login.
                   responseJson.put("login", ruid);
                 }
                 String name = responseJson.optString("name", "");
                 if (name.isEmpty()) {
                   responseJson.put("name", ruid);
                 }
                 WeChatLoginManager.saveLoginInfo(manager, responseJson);
                 WeChatLoginManager.runOnMain(manager, new BindResultRunnable(bindCallback, 0));
               } catch (JSONException innerException) {
                 Log.e("WeChatLoginManager", "bindPhone JSON解析失败: " + innerException.getMessage());
                 WeChatLoginManager.runOnMain(manager, new BindResultRunnable(bindCallback, 2));
               }
             }
           } else {
             desc = responseJson.optString("desc", "");
             WeChatLoginManager.runOnMain(manager, new ErrorMessageRunnable(bindCallback, desc, 0));
           }
         } catch (JSONException parseException) {
           Log.e("WeChatLoginManager", "bindPhone JSON解析失败: " + parseException.getMessage());
           WeChatLoginManager.runOnMain(manager, new BindResultRunnable(bindCallback, 2));
         }
         return;
      // Login: success with itsid saves and reports 0, without it reports 1; codes "201" and "101"
      // pass the reply's profile fields with the id in payload as task 2; others pass desc;
      // unparsable JSON reports 2.
      case 8:
         LoginResponseHandler handler = (LoginResponseHandler) extra;
         WeChatLoginManager loginManager = (WeChatLoginManager) context;
         LogHelper.warn("", text, "WeChatLoginManager");
         try {
           JSONObject responseJson = new JSONObject(text);
           String code = responseJson.optString("code", "");
           String desc;
           if ("200".equals(code) || "0".equals(code) || "1".equals(code)) {
             String itsid = responseJson.optString("itsid", "");
             if (itsid != null && !itsid.isEmpty()) {
               WeChatLoginManager.saveLoginInfo(loginManager, responseJson);
               WeChatLoginManager.runOnMain(loginManager, new LoginResultTask(handler, 0));
             } else {
               WeChatLoginManager.runOnMain(loginManager, new LoginResultTask(handler, 1));
             }
           } else if ("201".equals(code) || "101".equals(code)) {
             String wxNickname = responseJson.optString("wxNickname", "");
             String wxAvatar = responseJson.optString("wxAvatar", "");
             String openid = responseJson.optString("openid", "");
             String unionid = responseJson.optString("unionid", "");
             String itsid = (String) payload;
             WeChatLoginManager.runOnMain(loginManager, new UiTaskRunnable(handler, itsid, wxNickname, wxAvatar, openid, unionid, 2));
           } else {
             desc = responseJson.optString("desc", "");
             WeChatLoginManager.runOnMain(loginManager, new NetworkErrorTask(handler, desc, 0));
           }
         } catch (JSONException parseException) {
           Log.e("WeChatLoginManager", "processLogin JSON解析失败: " + parseException.getMessage());
           WeChatLoginManager.runOnMain(loginManager, new LoginResultTask(handler, 2));
         }
      }
   }

   /**
    * Polls without waiting, so the result may be MediaCodec.INFO_TRY_AGAIN_LATER (-1) or a format
    * change. Only the buffers-changed result (-3) is swallowed, and below API 21 the cached output
    * array is refreshed first.
    */
   @Override
   public int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo) {
      int index;
      do {
         MediaCodec codec = (MediaCodec)this.payload;
         index = codec.dequeueOutputBuffer(bufferInfo, 0L);
         // -3: output buffers changed.
         if (index == -3 && Util2.sdkInt < 21) {
           // Keeps getOutputBuffer's pre-21 array in step with the codec.
           this.context = codec.getOutputBuffers();
         }
      } while(index == -3);

      return index;
   }

   /**
    * Reports a text failure on the main side as message type 1, to the login handler for kind 8
    * and to the bind callback otherwise.
    */
   @Override
   public void onPartialText(String text) {
      switch (kind) {
      default:
         Log.e("WeChatLoginManager", "" + text);
         ErrorMessageRunnable task = new ErrorMessageRunnable((WeChatBindPhoneCallback) extra, text, 1);
         WeChatLoginManager.runOnMain((WeChatLoginManager) context, task);
         break;
      case 8:
         Log.e("WeChatLoginManager", "" + text);
         NetworkErrorTask msgTask = new NetworkErrorTask((LoginResponseHandler) extra, text, 1);
         WeChatLoginManager.runOnMain((WeChatLoginManager) context, msgTask);
      }
   }

   /**
    * Creates an instance of the class in extra through the allocator picked in the constructor;
    * any failure is rethrown as a RuntimeException naming the Type from context.
    */
   @Override
   public Object construct() {
      try {
         return ((UnsafeAllocator) payload).newInstance((Class) extra);
      } catch (Exception e) {
         throw new RuntimeException("Unable to invoke no-args constructor for " + (Type)context + ". Registering an InstanceCreator with Gson for this type may fix this problem.", e);
      }
   }

   /**
    * Needs init to have stored the clock. Data is dropped while either timestamp is unset;
    * otherwise a changed offset is sent to the track as a new Format before the sample. Each call
    * writes all remaining bytes as one sample with flag 1, C.BUFFER_FLAG_KEY_FRAME, at the last
    * adjusted time.
    */
   @Override
   public void consume(ParsableByteArray sampleData) {
      Checks.checkNotNull((TimestampAdjuster)this.extra);
      TimestampAdjuster clock = (TimestampAdjuster)this.extra;
      long sampleTimeUs = clock.getLastAdjustedTimestampUs();
      long offsetUs = clock.getTimestampOffsetUs();

      if (sampleTimeUs != C.TIME_UNSET && offsetUs != C.TIME_UNSET) {
         Format format = (Format) payload;
         // e.g. offset 0 on the current format and 5000 us from the clock: the format is rebuilt
         // with 5000 and sent to the track.
         if (offsetUs != format.subsampleOffsetUs) {
            Format.Builder builder = format.buildUpon();
            builder.setSubsampleOffsetUs(offsetUs);
            Format updated = builder.build();
            this.payload = updated;
            ((TrackOutput)this.context).format(updated);
         }

         int size = sampleData.bytesLeft();
         ((TrackOutput)this.context).sampleData(sampleData, size);
         ((TrackOutput)this.context).sampleMetadata(sampleTimeUs, 1, size, 0, null);
      }
   }

  @Override
  public void init(TimestampAdjuster clock, ExtractorOutput trackProvider, TsPayloadReader.TrackIdGenerator idGenerator) {
    // The clock must be stored before consume runs, which checks it for null.
    this.extra = clock;
    // generateNewId must come before getTrackId.
    idGenerator.generateNewId();
    TrackOutput sink = trackProvider.track(idGenerator.getTrackId(), 5);
    this.context = sink;
    // Announces the MIME-only format on the new track of type 5.
    sink.format((Format) payload);
  }

  /**
   * Summary failure: removes the active cache key only when the fragment has a summary service and
   * payload holds a non-empty key, then reports completion with a null summary.
   */
  @Override
  public void onError3(String reason) {
    BleAudioFragment fragment = (BleAudioFragment) context;
    if (fragment.summaryService != null) {
      String key = (String) payload;
      if (key != null && !key.isEmpty()) {
        ResultCacheManager.removeActiveKey(key);
      }
    }
    com.baidu.mapapi.map.f_2.v("录音摘要生成失败: ", reason, "BLEAudioFragment");
    fragment.onSummaryFinished((ComponentHolder) extra, null);
  }

   @Override
   public void flush() {
      ((MediaCodec)this.payload).flush();
   }

   /**
    * Reorders to MediaCodec's argument order, with offset always 0 and flags last.
    */
   @Override
   public void queueInputBuffer(int index, int size, int flags, long timeUs) {
      ((MediaCodec)this.payload).queueInputBuffer(index, 0, size, timeUs, flags);
   }

   @Override
   public void releaseOutputBuffer(int index, boolean render) {
      ((MediaCodec)this.payload).releaseOutputBuffer(index, render);
   }

   /**
    * Wraps the listener so the codec's frame callbacks reach it on the given handler.
    */
   @Override
   public void setOnFrameRenderedListener(FrameRenderedListener listener, Handler handler) {
     FrameRenderedBridge bridge = new FrameRenderedBridge(this, listener, 1);
     ((MediaCodec) payload).setOnFrameRenderedListener(bridge, handler);
   }

   @Override
   public void setVideoScalingMode(int mode) {
      ((MediaCodec)this.payload).setVideoScalingMode(mode);
   }

   @Override
   public MediaFormat getOutputFormat() {
      return ((MediaCodec)this.payload).getOutputFormat();
   }

   /**
    * From API 21 the codec is asked directly; earlier, the input array cached by the constructor
    * is indexed.
    */
   @Override
   public ByteBuffer getInputBuffer(int index) {
      return Util2.sdkInt >= 21 ? ((MediaCodec)this.payload).getInputBuffer(index) : ((ByteBuffer[])this.extra)[index];
   }

   /**
    * MediaCodec.setOutputSurface needs API 23 or later.
    */
   @Override
   public void setOutputSurface(Surface surface) {
      ((MediaCodec)this.payload).setOutputSurface(surface);
   }

  /**
   * Summary success: when the service and a non-empty key exist the key is removed from the active
   * set and the summary stored under it; completion is reported either way.
   */
  @Override
  public void onResult2(String summary) {
      BleAudioFragment fragment = (BleAudioFragment) context;
      if (fragment.summaryService != null) {
         String key = (String) payload;
         if (key != null && !key.isEmpty()) {
            ResultCacheManager.removeActiveKey(key);
            fragment.summaryService.updateSummary(key, summary);
         }
      }
      fragment.onSummaryFinished((ComponentHolder) extra, summary);
  }

   @Override
   public void setParameters(Bundle params) {
      ((MediaCodec)this.payload).setParameters(params);
   }

   /**
    * Kind 1 retries a login: the username from payload and the kefu_password saved in MyPrefs,
    * empty if none, are posted with a dispatcher wrapping this holder. Every other kind logs and
    * cancels the SCO preheat when the app has a Bluetooth manager.
    */
   @Override
   public void onError(String message) {
      switch (kind) {
      default:
         Log.e("DraggableComponent", "" + message);
         BluetoothScoManager systemBluetoothManager = App.getInstance().getSystemBluetoothManager();
         if (systemBluetoothManager != null) {
           systemBluetoothManager.cancelScoPreheat();
         }
         return;
      case 1:
         KefuChatService service = (KefuChatService) context;
         service.logger.logDebug("KefuChatService", "" + message + "");
         CallbackDispatcher3 retry = new CallbackDispatcher3(this, 0);
         JsonObject loginBody = new JsonObject();
         loginBody.addProperty("username", (String) payload);
         loginBody.addProperty("password", service.context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("kefu_password", ""));
         service.post("https://kefu.example/kefu/api/auth/login", loginBody, retry);
      }
   }

   /**
    * OkHttp failure routed by kind. Kinds 0, 2 and 3 log through the service and post the
    * exception to the callback in extra on its main handler; kind 4 reports an empty error; kinds
    * 5 and 6 call the listener in context with -1 and null on the calling thread; others post the
    * message to the recorder callback.
    */
   @Override
   public void onFailure(Call call, IOException e) {
      switch (kind) {
         case 0: {
            KefuChatService service = (KefuChatService) context;
            service.logger.logError("HTTP", "AUTH-GET失败 " + (String) payload + "" + e.getMessage());
            service.mainHandler.post(new CallbackDispatcher((ChatHistoryCallback) extra, 3, e));
            return;
         }
         case 2: {
            KefuChatService service = (KefuChatService) context;
            service.logger.logError("HTTP", "" + (String) payload + "" + e.getClass().getSimpleName() + ": " + e.getMessage());
            service.mainHandler.post(new CallbackDispatcher((KefuAuthCallback) extra, 9, e));
            return;
         }
         case 3: {
            KefuChatService service = (KefuChatService) context;
            service.logger.logError("HTTP", "AUTH-POST失败 " + (String) payload + "" + e.getClass().getSimpleName() + ": " + e.getMessage());
            service.mainHandler.post(new CallbackDispatcher((ResultCallback4) extra, 14, e));
            return;
         }
         case 4: {
            Log.w("MessageApi", "" + ((Request) payload).url() + " : " + e.getMessage());
            RequestHelper.postError((ResultCallback5) extra, "");
            return;
         }
         case 5: {
            Log.e("PostApi", (String)this.payload + "" + (String)this.extra + " -> " + e.getMessage());
            ((ResultCallback3)this.context).onResult(-1, null);
            return;
         }
         case 6: {
            Log.e("RobotApi", (String)this.payload + "" + (String)this.extra + " -> " + e.getMessage());
            ((CodeMessageListener)this.context).onResult(-1, null);
            return;
         }
         default: {
            String msg = "" + e.getMessage();
            Log.e("", msg, e);
            ((WebSocketHolder) context).handler.post(new StringDispatchTask((RecorderCallback) payload, msg, 0));
            return;
         }
      }
   }

  /**
   * OkHttp reply routed by kind; a body can be read only once, so each branch reads it to a string
   * up front and uses that copy. Successes and failures go to the callbacks in extra or context,
   * on a main handler for kinds 0 to 4 and the default, and on the calling thread for kinds 5 and
   * 6.
   */
  @Override
  public void onResponse(Call call, Response response) throws IOException {
      switch (kind) {
         case 0: {
            String body = "";
            if (response.body() != null) {
               body = response.body().string();
            }

            KefuChatService service = (KefuChatService) context;
            service.logger.logNetwork(response.code(), "AUTH-GET", (String) payload, body);
            boolean successful = response.isSuccessful();
            ChatHistoryCallback callback = (ChatHistoryCallback) extra;
            Handler mainHandler = service.mainHandler;
            if (successful) {
               // Success sends the body as dispatch 2; other statuses go through dispatch 29 with
               // the response and body.
               mainHandler.post(new CallbackDispatcher(callback, 2, body));
            } else {
               mainHandler.post(new DispatchRunnable(29, callback, response, body));
            }
            return;
         }
         case 2: {
            String body = "";
            if (response.body() != null) {
               body = response.body().string();
            }

            KefuChatService service = (KefuChatService) context;
            AppLogBuffer logger = service.logger;
            String url = (String) payload;
            logger.logNetwork(response.code(), "POST", url, body);
            boolean successful = response.isSuccessful();
            KefuAuthCallback callback = (KefuAuthCallback) extra;
            Handler mainHandler = service.mainHandler;
            if (successful) {
               try {
                  // A 2xx body is parsed as the auth reply and saved on the service before the
                  // callback gets it; a parse or save failure is logged and sent as dispatch 11.
                  KefuAuthResponse authResponse = KefuChatService.GSON.fromJson(body, KefuAuthResponse.class);
                  KefuChatService.saveAuth(service, authResponse);
                  mainHandler.post(new CallbackDispatcher(callback, 10, authResponse));
               } catch (Exception ex) {
                  String err = "" + ex.getMessage();
                  service.logger.logError("HTTP", err);
                  mainHandler.post(new CallbackDispatcher(callback, 11, ex));
               }
            } else {
               // Non-2xx auth replies pass the response and body on for the callback to read.
               mainHandler.post(new UiDispatchTask(0, (Object) callback, (Object) response, (Object) body));
            }
            return;
         }
         case 3: {
            String authPostResult = "";
            if (response.body() != null) {
               authPostResult = response.body().string();
            }

            KefuChatService service = (KefuChatService) context;
            service.logger.logNetwork(response.code(), "AUTH-POST", (String) payload, authPostResult);
            boolean successful = response.isSuccessful();
            ResultCallback4 callback = (ResultCallback4) extra;
            Handler mainHandler = service.mainHandler;
            if (successful) {
               mainHandler.post(new CallbackDispatcher(callback, 15, authPostResult));
            } else {
               mainHandler.post(new UiDispatchTask(2, (Object) callback, (Object) response, (Object) authPostResult));
            }
            return;
         }
         case 4: {
            ResultCallback5 callback = (ResultCallback5) extra;
            Request request = (Request) payload;
            // try-with-resources closes the response on every path; any failure inside, including
            // bad JSON, becomes an error with an empty message.
            try (Response closing = response) {
               String body = response.body() == null ? "" : response.body().string();
               if (!response.isSuccessful()) {
                  Log.w("MessageApi", "HTTP " + response.code() + " " + request.url() + " body=" + body);
                  RequestHelper.postError(callback, "" + response.code() + "");
               } else {
                  JSONObject json = new JSONObject(body);
                  Handler mainHandler = RequestHelper.MAIN_HANDLER;
                  // Parsed JSON goes to the callback in context, not the error callback in extra.
                  mainHandler.post(new CallbackDispatcher((com.pelverex.ai.service.JsonCallback) context, 21, json));
               }
            } catch (Exception ex) {
               Log.w("MessageApi", "" + request.url() + " : " + ex.getMessage());
               RequestHelper.postError(callback, "");
            }
            return;
         }
         case 5: {
            String respBody = "";
            if (response.body() != null) {
               respBody = response.body().string();
            }

            Log.d("PostApi", (String)this.payload + " " + response.code() + " " + (String)this.extra + " -> " + respBody);
            ((ResultCallback3)this.context).onResult(response.code(), respBody);
            return;
         }
         case 6: {
            String respBody = "";
            if (response.body() != null) {
               respBody = response.body().string();
            }

            Log.d("RobotApi", (String)this.payload + " " + response.code() + " " + (String)this.extra + " -> " + respBody);
            ((CodeMessageListener)this.context).onResult(response.code(), respBody);
            return;
         }
         default: {
            // Default kind: saves the downloaded audio next to the source file in extra and
            // reports to the recorder callback in payload through the WebSocket holder's handler.
            boolean successful = response.isSuccessful();
            RecorderCallback callback = (RecorderCallback) payload;
            WebSocketHolder holder = (WebSocketHolder) context;
            if (!successful) {
               String error = "" + response.code();
               Log.e("", error);
               holder.handler.post(new StringDispatchTask(callback, error, 1));
            } else {
               String contentDisposition = response.header("Content-Disposition");
               File sourceFile = (File) extra;
               String filename;
               // e.g. attachment; filename="a.mp3": start goes past filename= and the quote, end
               // is the closing quote, giving a.mp3. An unquoted name finds no closing quote, so
               // end <= start and the default name is used.
               if (contentDisposition != null && contentDisposition.contains("filename=")) {
                 int start = contentDisposition.indexOf("filename=") + 9;
                 // Step over the opening quote of a quoted filename.
                 if (start < contentDisposition.length() && contentDisposition.charAt(start) == '"') {
                   start++;
                 }
                 int end = contentDisposition.indexOf("\"", start);
                 String headerName = end > start ? new File(contentDisposition.substring(start, end)).getName() : "";
                 // getName drops any directory parts; an empty result, "." or ".." falls back to
                 // converted_audio.mp3.
                 filename = headerName.isEmpty() || ".".equals(headerName) || "..".equals(headerName) ? "converted_audio.mp3" : headerName;
               } else {
                 // Without a filename in the header the name comes from the source file's name.
                 filename = com.baidu.mapapi.map.f_2.j(sourceFile.getName().replace("", ""), "");
               }
               InputStream inputStream = response.body().byteStream();
               // Missing parent directories are created so the output file can be opened.
               File dir = new File(sourceFile.getParent());
               if (!dir.exists()) {
                  dir.mkdirs();
               }
               File outputFile = new File(dir, filename);
               // Both streams are closed on every path; the body is copied in 8 KB chunks until
               // read returns -1.
               try (FileOutputStream fos = new FileOutputStream(outputFile); InputStream input = inputStream) {
                  byte[] buf = new byte[8192];
                  while (true) {
                     int len = input.read(buf);
                     if (len == -1) {
                        break;
                     }
                     fos.write(buf, 0, len);
                  }
                  fos.flush();
                  Log.i("", "MP3文件保存成功: " + outputFile.getAbsolutePath() + "" + outputFile.length() + "");
               } catch (IOException ex) {
                  Log.e("", "保存MP3文件失败", ex);
                  // A failed write clears outputFile, which picks the failure task below.
                  outputFile = null;
               }
               if (outputFile != null) {
                  holder.handler.post(new UiDispatchTask(3, callback, outputFile, sourceFile));
               } else {
                  holder.handler.post(new Mp3SaveFailureTask(callback));
               }
            }
            return;
         }
      }
   }

   /**
    * Output counterpart of getInputBuffer, using the pre-21 array in context.
    */
   @Override
   public ByteBuffer getOutputBuffer(int index) {
      return Util2.sdkInt >= 21 ? ((MediaCodec)this.payload).getOutputBuffer(index) : ((ByteBuffer[])this.context)[index];
   }

   @Override
   public void queueSecureInputBuffer(int index, CryptoData info, long timeUs) {
      // Secure input is always queued at offset 0 with no flags.
      MediaCodec.CryptoInfo cryptoInfo = info.cryptoInfo;
      ((MediaCodec)this.payload).queueSecureInputBuffer(index, 0, cryptoInfo, timeUs, 0);
   }

   /**
    * Kind 21 applies a connection-state change from extra to the cached device; any other kind
    * reports uploaded data. Both look up the device identifier from the MAC address in payload and
    * do nothing when it is not known.
    */
   @Override
   public void invoke() {
      switch (kind) {
      case 21: {
         BleHandler handler = (BleHandler) context;
         String macAddress = (String) payload;
         String uuid = BleHandler.findIdentifier(handler, macAddress);
         if (uuid != null) {
            DeviceRecord cachedDevice = handler.getCachedDevice(uuid);
            DeviceConnectState previousState = cachedDevice.connectState;
            DeviceConnectState connected = DeviceConnectState.ICDeviceConnectStateConnected;
            DeviceConnectState disconnected = DeviceConnectState.ICDeviceConnectStateDisconnected;
            DeviceConnectState connectState = (DeviceConnectState) extra;
            // Only connected and disconnected states are logged; any state is still stored below.
            if (connectState == connected) {
               LogUtil.logInfo(cachedDevice.address, "connected");
            } else if (connectState == disconnected) {
               LogUtil.logInfo(cachedDevice.address, "disconnected");
               // On disconnect of a skip-type device the cache entry goes when txPowerLevel is 6,
               // or otherwise when rssi is one of the four listed values.
               if (cachedDevice.deviceType == DeviceType.ICDeviceTypeSkip) {
                  if (cachedDevice.txPowerLevel != 6) {
                     int rssi = cachedDevice.rssi;
                     if (rssi == -268435459 || rssi == -268435457 || rssi == -1 || rssi == -2) {
                        handler.deviceCache.remove(uuid);
                     }
                  } else {
                     handler.deviceCache.remove(uuid);
                  }
               }
            }

            // The connection is released before the new state is stored, for every state.
            handler.releaseConnection(uuid);
            cachedDevice.connectState = connectState;
            if (connectState == disconnected) {
               handler.identifierMap.remove(uuid);
               // The GATT link is closed only on a real change to disconnected, so a repeated
               // disconnect does not close it again; errors are logged, not thrown.
               if (previousState != cachedDevice.connectState) {
                  try {
                     handler.deviceManager.disConnnect(macAddress);
                     handler.deviceManager.closeGatt(macAddress);
                     LogUtil.logInfo(cachedDevice.address, "close gatt");
                  } catch (Exception exception) {
                     LogUtil.logError(cachedDevice.address, TextTruncator.appendMessage(exception, new StringBuilder("close gatt error, ")));
                  }
               }
            }

            // Every state change for a known device posts event 4 with the identifier.
            EventBus.post(SegmentState.create(4, uuid, new RssiBuilder()));
         }
         return;
      }
      default: {
         BleHandler bleHandler = (BleHandler) context;
         String peripheralUUID = BleHandler.findIdentifier(bleHandler, (String) payload);
         if (peripheralUUID != null) {
            DeviceRecord device = bleHandler.getCachedDevice(peripheralUUID);
            RssiBuilder data = new RssiBuilder();
            byte[] received = (byte[]) extra;
            // Received bytes are logged as hex, and null data is logged as an error.
            if (received != null) {
               LogUtil.logInfo(device.address, "upload data: %s", com.google.common.util.concurrent.a_2.toHexPairs(received));
            } else {
               LogUtil.logError(device.address, "upload data error");
               new Exception();
            }
            // Event 8 carries a new RssiBuilder, not the received bytes.
            EventBus.post(SegmentState.create(8, peripheralUUID, data));
         }
         return;
      }
      }
   }

   @Override
   public void release() {
      // Drops the cached buffer arrays before releasing the codec; payload still refers to the
      // released codec.
      this.extra = null;
      this.context = null;
      ((MediaCodec)this.payload).release();
   }

   @Override
   public void releaseOutputBuffer(int index, long renderTimeNs) {
      ((MediaCodec)this.payload).releaseOutputBuffer(index, renderTimeNs);
   }

   /**
    * Timeout 0, so this returns at once, with -1 when no input buffer is free.
    */
   @Override
   public int dequeueInputBufferIndex() {
      return ((MediaCodec)this.payload).dequeueInputBuffer(0L);
   }

   @Override
   public void onThumbnailReady(byte[] bytes) {
     // Hands this holder, the thumbnail bytes and the string in payload to task 10 on the handler
     // in extra.
     UiDispatchTask task = new UiDispatchTask(10, (Object) this, (Object) bytes, (Object) (String) payload);
     ((Handler) extra).post(task);
   }

  /**
   * Stores the auth reply on the service before notifying, so code run by the posted task sees it.
   */
  @Override
  public void onAuthSuccess(KefuAuthResponse authResponse) {
    KefuChatService chatSvc = (KefuChatService) context;
    chatSvc.authResponse = authResponse;
    String message = "" + authResponse.getUserId();
    chatSvc.logger.logDebug("KefuChatService", message);
    chatSvc.mainHandler.post(new KefuAuthTask((CustomerServiceHandler) extra, authResponse, 1));
  }

   /**
    * Decodes segment after segment from offset, appending each segment's parsed fields to info. A
    * leftover digit from one segment is carried into the next through remaining. Stops and returns
    * info when a segment leaves the position where it started.
    */
   public String decodeAll(StringBuilder info, int offset) throws FormatException, NotFoundException {
      String remaining = null;

      while(true) {
         DecodedInformation decodedInformation = this.decodeSegment(offset, remaining);
         String parsedFields = FieldParser.parseFieldsInGeneralPurpose(decodedInformation.newString);
         if (parsedFields != null) {
            info.append(parsedFields);
         }

         remaining = decodedInformation.remaining ? String.valueOf(decodedInformation.remainingValue) : null;

         int nextOffset = decodedInformation.newPosition;
         if (offset == nextOffset) {
            return info.toString();
         }

         offset = nextOffset;
      }
   }

   // Decodes blocks from the current encodation (2 alphanumeric, 3 ISO/IEC 646, otherwise numeric)
   // until a block finishes the data or the position stops moving.
   public DecodedInformation decodeSegment(int pos, String remaining) throws FormatException {
      // The shared buffer is cleared each call, so earlier output survives only in the returned
      // strings.
      StringBuilder buffer = (StringBuilder)this.context;
      buffer.setLength(0);
      // A carried digit starts the buffer, e.g. 5 from the last segment makes this one begin with
      // "5".
      if (remaining != null) {
         buffer.append(remaining);
      }

      // The cursor in extra is shared across calls, so a latched encoding carries into the next
      // segment.
      ParseCursor current = (ParseCursor)this.extra;
      current.position = pos;
      int startPosition;
      BlockResult result;
      boolean finished;
      int endPosition;
      do {
         startPosition = current.position;
         int encoding = current.encoding;
         BitArray bits = (BitArray) this.payload;
         block:
         {
            if (encoding == 2) {
               while (true) {
                  int position = current.position;
                  int size = bits.getSize();
                  notAlphanumeric:
                  {
                     // A 5-bit value from 5 to 15 is one character; otherwise 6 bits from 16 to 62
                     // are needed, and anything else ends the run.
                     if (position + 5 <= size) {
                        int fiveBits = readBits(position, 5, bits);
                        if (fiveBits < 5 || fiveBits >= 16) {
                           if (position + 6 > size) {
                              break notAlphanumeric;
                           }
                           int sixBits = readBits(position, 6, bits);
                           if (sixBits < 16 || sixBits >= 63) {
                              break notAlphanumeric;
                           }
                        }
                        int charPosition = current.position;
                        int value = readBits(charPosition, 5, bits);
                        DecodedChar decodedChar;
                        // 15 is FNC1, kept as '$'; 5 to 14 become digits by adding 43, e.g. 7
                        // gives 50, '2'.
                        if (value == 15) {
                           charPosition += 5;
                           decodedChar = new DecodedChar(charPosition, '$');
                        } else if (value >= 5 && value < 15) {
                           charPosition += 5;
                           value += 43;
                           decodedChar = new DecodedChar(charPosition, (char) value);
                        } else {
                           int sixBitValue = readBits(charPosition, 6, bits);
                           // 32 to 57 plus 33 give 'A' to 'Z', e.g. 32 gives 65, 'A'.
                           if (sixBitValue >= 32 && sixBitValue < 58) {
                              charPosition += 6;
                              sixBitValue += 33;
                              decodedChar = new DecodedChar(charPosition, (char) sixBitValue);
                           } else {
                              int symbol;
                              // 58 to 62 give '*', ',', '-', '.' and '/'.
                              switch (sixBitValue) {
                                 case 58:
                                    symbol = 42;
                                    break;
                                 case 59:
                                    symbol = 44;
                                    break;
                                 case 60:
                                    symbol = 45;
                                    break;
                                 case 61:
                                    symbol = 46;
                                    break;
                                 case 62:
                                    symbol = 47;
                                    break;
                                 default:
                                    throw new IllegalStateException(com.baidu.mapapi.map.f_2.h(sixBitValue, "Decoding invalid alphanumeric value: "));
                              }
                              charPosition += 6;
                              decodedChar = new DecodedChar(charPosition, (char) symbol);
                           }
                        }
                        int newPosition = current.position = decodedChar.newPosition;
                        char ch = decodedChar.value;
                        // FNC1 ends the block with the text so far and is not added to it.
                        if (ch == '$') {
                           result = new BlockResult(new DecodedInformation(newPosition, buffer.toString()), true);
                           break;
                        }
                        buffer.append(ch);
                        continue;
                     }
                  }
                  // Three zero bits latch back to numeric and skip them; otherwise 0,0,1,0,0
                  // latches to ISO 646, moving 5 bits or to the end.
                  int latchPosition = current.position;
                  int latchEnd = latchPosition + 3;
                  latch:
                  {
                     if (latchEnd <= bits.getSize()) {
                        while (true) {
                           if (latchPosition >= latchEnd) {
                              current.position += 3;
                              current.encoding = 1;
                              break latch;
                           }
                           if (bits.get(latchPosition)) {
                              break;
                           }
                           latchPosition++;
                        }
                     }
                     if (isAlphaTo646ToAlphaLatch(current.position)) {
                        int newPosition = current.position;
                        if (newPosition + 5 < size) {
                           newPosition += 5;
                           current.position = newPosition;
                        } else {
                           current.position = size;
                        }
                        current.encoding = 3;
                     }
                  }
                  result = new BlockResult(6);
                  break;
               }
            } else if (encoding == 3) {
               // ISO 646 accepts 5 bits from 5 to 15, 7 bits from 64 to 115, or 8 bits from 232 to
               // 252; the loop ends at the first value outside these or when too few bits remain.
               int size;
               while (true) {
                  int position = current.position;
                  size = bits.getSize();
                  if (position + 5 > size) {
                     break;
                  }
                  int fiveBits = readBits(position, 5, bits);
                  if (fiveBits < 5 || fiveBits >= 16) {
                     if (position + 7 > size) {
                        break;
                     }
                     int sevenBits = readBits(position, 7, bits);
                     if (sevenBits < 64 || sevenBits >= 116) {
                        if (position + 8 > size) {
                           break;
                        }
                        int eightBits = readBits(position, 8, bits);
                        if (eightBits < 232 || eightBits >= 253) {
                           break;
                        }
                     }
                  }
                  int charPosition = current.position;
                  int value = readBits(charPosition, 5, bits);
                  DecodedChar decodedChar;
                  if (value == 15) {
                     charPosition += 5;
                     decodedChar = new DecodedChar(charPosition, '$');
                  } else if (value >= 5 && value < 15) {
                     charPosition += 5;
                     value += 43;
                     decodedChar = new DecodedChar(charPosition, (char) value);
                  } else {
                     int sevenBitValue = readBits(charPosition, 7, bits);
                     // 64 to 89 plus 1 give 'A' to 'Z' and 90 to 115 plus 7 give 'a' to 'z', e.g.
                     // 90 gives 97, 'a'.
                     if (sevenBitValue >= 64 && sevenBitValue < 90) {
                        charPosition += 7;
                        sevenBitValue++;
                        decodedChar = new DecodedChar(charPosition, (char) sevenBitValue);
                     } else if (sevenBitValue >= 90 && sevenBitValue < 116) {
                        charPosition += 7;
                        sevenBitValue += 7;
                        decodedChar = new DecodedChar(charPosition, (char) sevenBitValue);
                     } else {
                        int symbol;
                        // 8-bit punctuation table; 252 is the space.
                        switch (readBits(charPosition, 8, bits)) {
                           case 232:
                              symbol = 33;
                              break;
                           case 233:
                              symbol = 34;
                              break;
                           case 234:
                              symbol = 37;
                              break;
                           case 235:
                              symbol = 38;
                              break;
                           case 236:
                              symbol = 39;
                              break;
                           case 237:
                              symbol = 40;
                              break;
                           case 238:
                              symbol = 41;
                              break;
                           case 239:
                              symbol = 42;
                              break;
                           case 240:
                              symbol = 43;
                              break;
                           case 241:
                              symbol = 44;
                              break;
                           case 242:
                              symbol = 45;
                              break;
                           case 243:
                              symbol = 46;
                              break;
                           case 244:
                              symbol = 47;
                              break;
                           case 245:
                              symbol = 58;
                              break;
                           case 246:
                              symbol = 59;
                              break;
                           case 247:
                              symbol = 60;
                              break;
                           case 248:
                              symbol = 61;
                              break;
                           case 249:
                              symbol = 62;
                              break;
                           case 250:
                              symbol = 63;
                              break;
                           case 251:
                              symbol = 95;
                              break;
                           case 252:
                              symbol = 32;
                              break;
                           default:
                              throw FormatException.getFormatInstance();
                        }
                        charPosition += 8;
                        decodedChar = new DecodedChar(charPosition, (char) symbol);
                     }
                  }
                  int newPosition = current.position = decodedChar.newPosition;
                  char ch = decodedChar.value;
                  if (ch == '$') {
                     result = new BlockResult(new DecodedInformation(newPosition, buffer.toString()), true);
                     break block;
                  }
                  buffer.append(ch);
               }
               // Same latch test as in alphanumeric: three zeros back to numeric, or 0,0,1,0,0 to
               // alphanumeric.
               int latchPosition = current.position;
               int latchEnd = latchPosition + 3;
               latch:
               {
                  if (latchEnd <= bits.getSize()) {
                     while (true) {
                        if (latchPosition >= latchEnd) {
                           current.position += 3;
                           current.encoding = 1;
                           break latch;
                        }
                        if (bits.get(latchPosition)) {
                           break;
                        }
                        latchPosition++;
                     }
                  }
                  if (isAlphaTo646ToAlphaLatch(current.position)) {
                     int newPosition = current.position;
                     if (newPosition + 5 < size) {
                        newPosition += 5;
                        current.position = newPosition;
                     } else {
                        current.position = size;
                     }
                     current.encoding = 2;
                  }
               }
               result = new BlockResult(6);
            } else {
               // Numeric pairs. With 7 or more bits left, the run goes on unless the first three
               // bits are zero and the fourth is zero too; with fewer, it goes on while at least 4
               // bits remain.
               while (true) {
                  int position = current.position;
                  int size = bits.getSize();
                  boolean stillNumeric;
                  numericCheck:
                  {
                     if (position + 7 <= size) {
                        int i = position;
                        while (true) {
                           int checkEnd = position + 3;
                           if (i >= checkEnd) {
                              stillNumeric = bits.get(checkEnd);
                              break numericCheck;
                           }
                           if (bits.get(i)) {
                              break;
                           }
                           i++;
                        }
                        stillNumeric = true;
                     } else {
                        position += 4;
                        stillNumeric = position <= size;
                     }
                  }
                  int bitCount = bits.getSize();
                  if (!stillNumeric) {
                     // Leaving numeric: when the up to four remaining bits are all zero the cursor
                     // latches to alphanumeric and skips 4 bits.
                     int latchPosition = current.position;
                     if (latchPosition + 1 <= bitCount) {
                        int i = 0;
                        while (true) {
                           if (i < 4) {
                              int index = i + latchPosition;
                              if (index < bitCount) {
                                 if (bits.get(index)) {
                                    break;
                                 }
                                 i++;
                                 continue;
                              }
                           }
                           current.encoding = 2;
                           current.position += 4;
                           break;
                        }
                     }
                     result = new BlockResult(6);
                     break;
                  }
                  int numericPosition = current.position;
                  int numericEnd = numericPosition + 7;
                  DecodedNumeric numeric;
                  // A 4- to 6-bit tail holds one digit: 0 means FNC1 for both, and any other value
                  // minus 1 is the digit, e.g. 5 gives 4 and then an FNC1.
                  if (numericEnd > bitCount) {
                     int value = readBits(numericPosition, 4, bits);
                     if (value == 0) {
                        numeric = new DecodedNumeric(bitCount, 10, 10);
                     } else {
                        value--;
                        numeric = new DecodedNumeric(bitCount, value, 10);
                     }
                  } else {
                     // Seven bits minus 8 split base 11, with 10 as FNC1, e.g. 42 gives 34, which
                     // is 3 and 1.
                     int value = readBits(numericPosition, 7, bits) - 8;
                     numeric = new DecodedNumeric(numericEnd, value / 11, value % 11);
                  }
                  int newPosition = numeric.newPosition;
                  current.position = newPosition;
                  int firstDigit = numeric.firstDigit;
                  int secondDigit = numeric.secondDigit;
                  // An FNC1 first ends the block and carries the second digit as a remainder
                  // unless it is FNC1 too.
                  if (firstDigit == 10) {
                     DecodedInformation information;
                     if (secondDigit == 10) {
                        information = new DecodedInformation(newPosition, buffer.toString());
                     } else {
                        information = new DecodedInformation(newPosition, secondDigit, buffer.toString());
                     }
                     result = new BlockResult(information, true);
                     break;
                  }
                  buffer.append(firstDigit);
                  // A single digit followed by FNC1 ends the block after appending the digit.
                  if (secondDigit == 10) {
                     result = new BlockResult(new DecodedInformation(current.position, buffer.toString()), true);
                     break;
                  }
                  buffer.append(secondDigit);
               }
            }
         }
         // The condition comes down to repeating while unfinished and the position moved, so a
         // block that consumes nothing stops the loop.
         finished = result.finished;
         endPosition = current.position;
      } while ((startPosition != endPosition || finished) && !finished);

      // The result is rebuilt from the final position and the full buffer, keeping any carried
      // digit.
      DecodedInformation info = (DecodedInformation) result.decoded;
      if (info != null && info.remaining) {
         String s = buffer.toString();
         int val = info.remainingValue;
         return new DecodedInformation(endPosition, val, s);
      } else {
         String s = buffer.toString();
         return new DecodedInformation(endPosition, s);
      }
   }

   /**
    * Position of the input from the latest selectExtractor, or -1 before the first call.
    */
   public long getPosition() {
      DefaultExtractorInput input = (DefaultExtractorInput) this.context;
      return input != null ? input.getPosition() : -1L;
   }
}
