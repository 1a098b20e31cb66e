/*
 * Listens to player events for a VideoFragment and logs them to help diagnose live RTSP playback;
 * it never changes the player. Position jumps and errors are only logged. On each state change it
 * counts buffering states and times both buffering stretches and the gaps between ready states. On
 * ready it also lists the renderers, searches for the video track and logs the buffer size. The
 * three timing fields persist across calls and are reset only in the idle state.
 */
package app.audio.ui;


import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.lang.reflect.Method;

public final class VideoPlayerListener implements Player.Listener {
    /**
     * Wall-clock time of the first buffering state in the current buffering stretch, with 0
     * meaning none is open. It is set in state 2 only while 0 and cleared in states 1 and 3.
     */
    public long bufferStartTime;
    /**
     * Number of buffering states since the last idle state. The ready state does not reset it, so
     * it keeps growing across rebuffers.
     */
    public int bufferCount;
    /**
     * Wall-clock time of the most recent ready state, 0 before the first one. It is used to
     * measure the gap to the next ready state.
     */
    public long lastReadyTime;

    public final VideoFragment fragment;

    public VideoPlayerListener(VideoFragment videoFragment) {
        this.fragment = videoFragment;
        this.lastReadyTime = 0L;
        this.bufferCount = 0;
        this.bufferStartTime = 0L;
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Log.d("VideoFragment", "位置跳变: 原因=" + reason + ", 新位置=" + newPosition.positionMs);
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // The exception is passed to the logger so its stack trace is kept; a cause, when present,
        // is logged separately with its own trace.
        Log.e("VideoFragment", "播放错误: " + error.getMessage(), error);
        if (error.getCause() != null) {
            Log.e("VideoFragment", "错误原因: " + error.getCause().getMessage(), error.getCause());
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        Log.d("VideoFragment", "aaa播放状态变化: " + playbackState);
        String bufferElapsedSuffix;
        // One timestamp is taken per call, so every duration computed in this call uses the same
        // now.
        long now = System.currentTimeMillis();
        long silenceDuration = 0;
        // The cases follow the player's state numbering (1 idle, 2 buffering, 3 ready, 4 ended),
        // matching the log text written in each case.
        switch (playbackState) {
            case 1:
                Log.d("VideoFragment", "播放器空闲");
                bufferCount = 0;
                bufferStartTime = 0L;
                break;
            case 2:
                bufferCount++;
                // Only the first buffering state of a stretch sets the start, so later buffering
                // states before ready keep measuring from it. For example, start 1000 and now 1400
                // logs 400 ms.
                if (bufferStartTime == 0L) {
                    bufferStartTime = now;
                }
                long bufferElapsed = now - bufferStartTime;
                Log.d("VideoFragment", "aaa正在缓冲... (第" + bufferCount + "次缓冲，已缓冲" + bufferElapsed + "ms)");
                long currentMs = fragment.player.getBufferedPosition();
                long progressMs = fragment.player.getCurrentPosition();
                // Buffered position minus current position is how far ahead data is loaded. For
                // example, buffered 5200 ms and position 5000 ms give 200 ms.
                long bufferSize = currentMs - progressMs;
                Log.d("VideoFragment", "aaa直播流缓冲: 位置=" + currentMs + "ms, 缓冲区大小=" + bufferSize + "ms");
                break;
            case 3:
                // The gap is measured only after an earlier ready state. For example, a previous
                // ready at 10000 and now 12500 gives 2500 ms, while the first ready leaves 0 and
                // the suffix is left out.
                if (lastReadyTime > 0L) {
                    silenceDuration = now - lastReadyTime;
                }
                // lastReadyTime is updated before logging, so the next ready state measures from
                // this one.
                lastReadyTime = now;
                long bufferElapsedTotal = 0;
                // If no buffering came before this ready state, bufferStartTime is 0 and the
                // buffering time is logged as 0 ms.
                if (bufferStartTime > 0L) {
                    bufferElapsedTotal = now - bufferStartTime;
                }
                bufferElapsedSuffix = silenceDuration > 0L ? (" (上次就绪持续: " + silenceDuration + "ms)") : "";
                String bufferTotalSuffix = " (本次缓冲用时: ";
                Log.d("VideoFragment", "aaa播放器就绪，可以播放" + bufferElapsedSuffix + bufferTotalSuffix + bufferElapsedTotal + "ms)");
                // The renderer and track inspection runs only with a player present; the buffer
                // logging after this block runs either way.
                boolean hasPlayer = fragment.player != null;
                if (hasPlayer) {
                    int rendererIndex = 0;
                    while (true) {
                        ExoPlayer player = fragment.player;
                        // The renderer count and types are read from fragment.player afresh each
                        // time.
                        if (rendererIndex >= player.getRendererCount()) break;
                        ExoPlayer player2 = fragment.player;
                        int rendererType = player2.getRendererType(rendererIndex);
                        String rendererTypeName;
                        // Renderer type 2 is logged as video and 1 as audio; any other value gets
                        // a generic label.
                        if (rendererType == 2) {
                            rendererTypeName = "aaa视频渲染器";
                        } else if (rendererType == 1) {
                            rendererTypeName = "音频渲染器";
                        } else {
                            rendererTypeName = "其他渲染器";
                        }
                        Log.d("VideoFragment", "渲染器 " + rendererIndex + ": " + rendererTypeName + ", 类型ID: " + rendererType);
                        rendererIndex++;
                    }
                    try {
                        int trackIndex = -1;
                        ExoPlayer currPlayer = fragment.player;
                        // The track search runs only when the player itself reports state 3, the
                        // same ready state this case handles.
                        if (currPlayer.getPlaybackState() == 3) {
                            Log.d("VideoFragment", "播放器已就绪，正在检测视频轨道...");
                            ExoPlayer player3 = fragment.player;
                            MappingTrackSelector trackSelector = (MappingTrackSelector) player3.getTrackSelector();
                            trackSelector.getCurrentMappedTrackInfo();
                            // The search takes the first renderer of type 2. If there is none,
                            // trackIndex stays -1.
                            int videoRendererIndex = 0;
                            while (true) {
                                ExoPlayer player4 = fragment.player;
                                if (videoRendererIndex >= player4.getRendererCount()) break;
                                ExoPlayer player5 = fragment.player;
                                if (player5.getRendererType(videoRendererIndex) == 2) {
                                    Log.d("VideoFragment", "aaa找到视频渲染器: 渲染器索引=" + videoRendererIndex);
                                    // The renderer index stands unless a track group with a video MIME type is found.
                                    trackIndex = videoRendererIndex;
                                    try {
                                        // Track groups are read by member name through reflection,
                                        // so a missing member or a failed call lands in the catch
                                        // below and trackIndex keeps the renderer index.
                                        Class<?> playerClass = fragment.player.getClass();
                                        Method trackGroupsMethod = playerClass.getMethod("getCurrentTrackGroups");
                                        Object tracks = trackGroupsMethod.invoke(fragment.player);
                                        if (tracks != null) {
                                            int trackGroupCount = tracks.getClass().getField("length").getInt(tracks);
                                            Log.d("VideoFragment", "aaa轨道组数量: " + trackGroupCount);
                                            // The break inside leaves only the format loop, so the
                                            // group loop goes on and trackIndex ends as the last
                                            // group holding a video format. For example, video in
                                            // groups 0 and 2 gives 2.
                                            for (int trackIdx = 0; trackIdx < trackGroupCount; ++trackIdx) {
                                                Class<?> trackGroupsClass = tracks.getClass();
                                                Method getTrackGroupMethod = trackGroupsClass.getMethod("get", Integer.TYPE);
                                                Object trackGroup = getTrackGroupMethod.invoke(tracks, trackIdx);
                                                Class<?> trackGroupClass = trackGroup.getClass();
                                                Method getFormatMethod = trackGroupClass.getMethod("getFormat", Integer.TYPE);
                                                int formatCount = trackGroup.getClass().getField("length").getInt(trackGroup);
                                                for (int formatIndex = 0; formatIndex < formatCount; ++formatIndex) {
                                                    Object format = getFormatMethod.invoke(trackGroup, formatIndex);
                                                    Class<?> formatClass = format.getClass();
                                                    String mimeType = (String) formatClass.getField("sampleMimeType").get(format);
                                                    if (mimeType != null && mimeType.startsWith("video/")) {
                                                        Log.d("VideoFragment", "aaa找到视频轨道: 轨道组索引=" + trackIdx + ", 轨道索引=" + formatIndex + ", MIME类型=" + mimeType);
                                                        trackIndex = trackIdx;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception classEx) {
                                        Log.d("VideoFragment", "aaa无法通过反射获取详细轨道信息，使用渲染器索引作为视频轨道索引");
                                    }
                                    // This break ends the renderer search after the first video
                                    // renderer, whether or not reflection succeeded.
                                    break;
                                }
                                videoRendererIndex++;
                            }
                        }
                        Log.d("VideoFragment", "aaa视频轨道索引: " + trackIndex);
                    } catch (Exception exline) {
                        Log.e("VideoFragment", "aaa检查视频轨道失败: " + exline.getMessage(), exline);
                    }
                    ExoPlayer player6 = fragment.player;
                    // An empty timeline yields no media item, so nothing is logged.
                    MediaItem currentItem = player6.getCurrentMediaItem();
                    if (currentItem != null) {
                        StringBuilder builder = new StringBuilder("当前媒体项: ");
                        // The timeline is read a second time to get the same item for the log
                        // line.
                        ExoPlayer player7 = fragment.player;
                        MediaItem mediaItem = player7.getCurrentMediaItem();
                        Log.d("VideoFragment", builder.append(mediaItem.mediaId).toString());
                    }
                }
                long checkPosition = fragment.player.getCurrentPosition();
                long checkDuration = fragment.player.getBufferedPosition();
                Log.d("VideoFragment", "aaa直播流状态: 播放位置=" + checkPosition + "ms, 缓冲位置=" + checkDuration + "ms");
                // This is the same measure as in buffering. For example, position 8000 ms and
                // buffered 8300 ms give a 300 ms buffer.
                long bufferWindowSize = checkDuration - checkPosition;
                Log.d("VideoFragment", "aaa实时缓冲区: 大小=" + bufferWindowSize + "ms");
                // Clearing the start closes this buffering stretch so the next buffering state
                // opens a new one; bufferCount is left as is.
                bufferStartTime = 0L;
                break;
            case 4:
                // Ended only logs; the counters are kept until the next idle state.
                Log.d("VideoFragment", "播放结束");
                break;
        }
    }
}
