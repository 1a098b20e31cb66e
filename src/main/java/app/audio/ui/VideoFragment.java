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

import app.ai.assist.ChatHelper;
import app.receiver.BufferingLoadControl;
import app.receiver.EventDispatcher;
import app.receiver.MediaItemConfig;
import app.receiver.PlaybackController;
import app.receiver.PlayerBuilder;
import app.receiver.RendererFactory;
import app.receiver.RtspClientSession;
import app.receiver.RtspDefaults;
import app.receiver.RtspSessionProvider;
import app.receiver.RtspSourceOptions;
import app.receiver.RtspSourceOptionsBuilder;
import app.receiver.RtspSourceSpec;
import app.speech.Checks;
import listener.CheckChangeListener;
import source.MediaSource;
import upstream.BufferAllocator;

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
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource$Factory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.common.collect.V_2;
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
    public PlaybackController player;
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
            player.clear();

            // 动态加载RTSP扩展类
            try {
                if (false) {
                    throw new ClassNotFoundException();
                }
                int extensionState = MediaSource.present;
            } catch (ClassNotFoundException e) {
                Log.e("VideoFragment", "RTSP扩展未找到", e);
                Toast.makeText(getContext(), "RTSP扩展未加载，无法播放RTSP流", Toast.LENGTH_SHORT).show();
                return;
            }

            RtspClientSession clientSession = new RtspClientSession();
            new ChatHelper();
            List streamKeys = Collections.emptyList(); // 默认空列表
            V_2 cacheKeys = V_2.e;
            EventDispatcher requestState = EventDispatcher.DEFAULT;
            Uri uri = Uri.parse(rtspUrl);
            RtspSourceOptions options = new RtspSourceOptionsBuilder(300L, 100L, 500L, -3.4028235E38f, -3.4028235E38f).build();
            // The MIME type application/x-rtsp marks the item as an RTSP stream; localConfig is
            // null only when uri is null.
            MediaItemConfig localConfig = uri != null
                    ? new MediaItemConfig(uri, "application/x-rtsp", null, streamKeys, cacheKeys)
                    : null;
            RtspSourceSpec sourceSpec = new RtspSourceSpec("", new RtspSessionProvider(clientSession), localConfig,
                    options.toConfiguration(), RtspDefaults.DEFAULT_FLAGS, requestState);

            // The factory is set up through its fields, so these assignments must stay before
            // factory.a(sourceSpec) builds the source.
            RtspMediaSource$Factory factory = new RtspMediaSource$Factory();
            factory.c = true;
            factory.d = true;
            factory.a = 30000L;

            // 创建RtspMediaSource并设置到播放器
            MediaSource rtspMediaSource = factory.a(sourceSpec);
            player.verifyThread();
            // A singleton list makes the RTSP stream the player's only source.
            List<MediaSource> sources = Collections.singletonList(rtspMediaSource);
            player.verifyThread();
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
        BufferingLoadControl.assertGreaterOrEqual(50, 0, "bufferForPlaybackMs", "0");
        BufferingLoadControl.assertGreaterOrEqual(50, 0, "bufferForPlaybackAfterRebufferMs", "0");
        BufferingLoadControl.assertGreaterOrEqual(50, 50, "minBufferMs", "bufferForPlaybackMs");
        BufferingLoadControl.assertGreaterOrEqual(50, 50, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        BufferingLoadControl.assertGreaterOrEqual(200, 50, "maxBufferMs", "minBufferMs");
        BufferAllocator allocator = new BufferAllocator();
        // The 200 is the value checked above as maxBufferMs; the three 50s fill the minimum and
        // the two playback buffer sizes.
        BufferingLoadControl loadControl = new BufferingLoadControl(allocator, 50, 200, 50, 50);

        // 初始化播放器
        PlayerBuilder playerBuilder = new PlayerBuilder(requireContext());
        // Each setting is guarded by a check that the builder is not yet built, so every
        // assignment has to come before build().
        Checks.checkState(!playerBuilder.built);
        // The load control reaches the player only through this renderers factory.
        playerBuilder.renderersFactory = new RendererFactory(loadControl, 0);
        Checks.checkState(!playerBuilder.built);
        playerBuilder.featureEnabled = true;
        player = playerBuilder.build();
        playerView.setPlayer(player);
        playerView.setUseController(true);
        // SHOW_BUFFERING_ALWAYS shows the buffering spinner whenever the player is buffering, even
        // while paused.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.requestFocus();

        // 添加播放器状态监听
        playerListener = new VideoPlayerListener(this);
        // The listener goes straight into player.listeners and is removed again in onDestroy
        // through removeListener.
        player.listeners.add(playerListener);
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
