/*
 * Plays an RTSP video stream in a fragment through a PlaybackController shown in a PlayerView.
 * onCreateView inflates the layout, builds a load control with small buffers, builds the player
 * with it, attaches the player to the view and wires each button and the switch to a listener
 * object chosen by an action number. startRtspPlayback stops and clears the player, builds an RTSP
 * media item and source from the URL, makes it the only source and starts playback. onDestroy
 * detaches the listener and releases the player, so playback only works between onCreateView and
 * onDestroy.
 */
package app.audio.ui;

import listener.CheckChangeListener;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.map.f_2;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.MimeTypes;
import com.pelverex.ai.R;

import java.util.Collections;
import java.util.List;

public class VideoFragment extends Fragment {

    public String url = "";
    public Switch enableSwitch;
    public Button playButton, pauseButton, releaseButton, stopButton;
    public EditText urlInput;
    public PlayerView playerView;
    /**
     * Created in onCreateView and set to null in onDestroy; startRtspPlayback uses it without a
     * null check, so a call after onDestroy fails inside its try block and is only reported
     * through f_2.u.
     */
    public ExoPlayer player;
    public VideoPlayerListener playerListener;

    // RTSP播放方法
    public final void startRtspPlayback(String rtspUrl) {
        // An empty URL returns before the player is touched; a null URL throws here, outside the
        // try, so that exception reaches the caller.
        if (rtspUrl.isEmpty()) return;

        try {
            // The old stream is stopped only if it is playing, and the player is always cleared,
            // so the new source below does not join what was loaded before.
            if (player.isPlaying()){
                player.stop();
            }
            player.clearMediaItems();

            // 动态加载RTSP扩展类
            try {
                if (false) {
                    throw new ClassNotFoundException();
                }
                Class.forName("com.google.android.exoplayer2.source.rtsp.RtspMediaSource");
            } catch (ClassNotFoundException e) {
                Log.e("VideoFragment", "RTSP扩展未找到", e);
                Toast.makeText(getContext(), "RTSP扩展未加载，无法播放RTSP流", Toast.LENGTH_SHORT).show();
                return;
            }

            Uri uri = Uri.parse(rtspUrl);
            // Live offsets: target 300 ms, between 100 and 500 ms; playback speeds left unset.
            MediaItem.LiveConfiguration options = new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(300L)
                    .setMinOffsetMs(100L).setMaxOffsetMs(500L).setMinPlaybackSpeed(C.RATE_UNSET).setMaxPlaybackSpeed(C.RATE_UNSET).build();
            // The MIME type application/x-rtsp marks the item as an RTSP stream.
            MediaItem sourceSpec = new MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_RTSP)
                    .setLiveConfiguration(options).build();

            // The factory settings must stay before createMediaSource(sourceSpec) builds the source.
            RtspMediaSource.Factory factory = new RtspMediaSource.Factory();
            factory.setForceUseRtpTcp(true);
            factory.setDebugLoggingEnabled(true);
            factory.setTimeoutMs(30000L);

            // 创建RtspMediaSource并设置到播放器
            MediaSource rtspMediaSource = factory.createMediaSource(sourceSpec);
            // A singleton list makes the RTSP stream the player's only source.
            List<MediaSource> sources = Collections.singletonList(rtspMediaSource);
            // The order matters: prepare loads the sources set just before it, and play then
            // starts playback once the stream is ready.
            player.setMediaSources(sources);
            player.prepare();
            player.play();

            Log.d("VideoFragment", "aaa已开始播放RTSP流: " + rtspUrl);
        } catch (Exception e) {
            // Any exception in the block, a missing player included, is passed to f_2.u with a
            // message prefix and is not rethrown, so the caller cannot tell that playback failed.
            f_2.u(e, new StringBuilder("RTSP流播放失败: "), "VideoFragment", e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.video_fragment, container, false);
        
        // 初始化UI组件
        enableSwitch = view.findViewById(R.id.enable);
        playButton = view.findViewById(R.id.playButton);
        stopButton = view.findViewById(R.id.stopButton);
        urlInput = view.findViewById(R.id.url);
        playerView = view.findViewById(R.id.player_view);
        pauseButton = view.findViewById(R.id.pauseButton);
        releaseButton = view.findViewById(R.id.releaseButton);

        // 配置LoadControl
        DefaultAllocator allocator = new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        // The 200 is maxBufferMs; the three 50s fill the minimum and the two playback buffer
        // sizes (setBufferDurationsMs checks their order).
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(50, 200, 50, 50).build();

        // 初始化播放器
        if (player != null) {
            if (playerListener != null) {
                player.removeListener(playerListener);
            }
            player.release();
        }
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(requireContext());
        // Every setting has to come before build().
        playerBuilder.setLoadControl(loadControl);
        playerBuilder.setHandleAudioBecomingNoisy(true);
        player = playerBuilder.build();
        playerView.setPlayer(player);
        playerView.setUseController(true);
        // SHOW_BUFFERING_ALWAYS shows the buffering spinner whenever the player is buffering, even
        // while paused.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.requestFocus();

        // 添加播放器状态监听
        playerListener = new VideoPlayerListener(this);
        // The listener is removed again in onDestroy through removeListener.
        player.addListener(playerListener);
        // The buttons share one listener class; the action number 0 to 3 chooses the branch each
        // button runs.
        playButton.setOnClickListener(new VideoControlClickListener(this,0));
        enableSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 2));
        pauseButton.setOnClickListener(new VideoControlClickListener(this,1));
        releaseButton.setOnClickListener(new VideoControlClickListener(this,2));
        stopButton.setOnClickListener(new VideoControlClickListener(this, 3));
        return view;
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The null checks let onDestroy run when the view was never created, and clearing both
        // fields means a second call does nothing.
        if (player != null) {
            if (playerListener != null) {
                player.removeListener(playerListener);
                playerListener = null;
            }
            player.release();
            player = null;
        }
    }
}
