/*
 * Lists saved vocabulary words. onCreate builds the word store, picks up the shared speech session
 * and Bluetooth SCO manager, wires the back and add buttons, and fills the list through
 * refreshWords. refreshWords reloads everything from the store and updates the count and empty
 * label. releasePlayer frees the media player and the temporary audio file, and it runs on every
 * pause.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MultiTypeAdapter;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.VocabularyStore;
import com.pelverex.ai.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VocabularyActivity extends BaseActivity {
    public static final int DEFAULT_STATE;
    public TextView countText;
    public TextView emptyText;
    public RecyclerView wordList;
    public MultiTypeAdapter wordAdapter;
    public BluetoothScoManager bluetoothHelper;
    public TtsDeviceSession speechManager;
    public VocabularyStore vocabularyRepository;
    public MediaPlayer mediaPlayer;
    public File tempAudioFile;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocabulary);

        AppUtils.registerNetworkCallback(this);

        vocabularyRepository = new VocabularyStore(this);
        speechManager = TtsDeviceSession.getInstance();
        bluetoothHelper = App.getInstance().getSystemBluetoothManager();

        findViewById(R.id.back).setOnClickListener(new VocabularyAddClickListener(this, 0));
        findViewById(R.id.add).setOnClickListener(new VocabularyAddClickListener(this, 1));
        countText = findViewById(R.id.word_num);
        emptyText = findViewById(R.id.vocab_empty_text);

        wordList = findViewById(R.id.tree_view);
        wordList.setLayoutManager(new LinearLayoutManager(this));
        wordAdapter = new MultiTypeAdapter(this);
        wordList.setAdapter(wordAdapter);

        wordList.addOnScrollListener(new SwipeActionScrollListener(1));
        refreshWords();
    }

    /**
     * Does a full reload rather than an incremental update: the adapter's own list is cleared and
     * refilled in place, so the adapter keeps the same list object. With zero words the count
     * reads 0 and the empty label becomes visible.
     */
    public final void refreshWords() {
        List items = vocabularyRepository.loadItems();
        ArrayList adapterItems = wordAdapter.items;
        adapterItems.clear();
        adapterItems.addAll(items);
        wordAdapter.notifyDataSetChanged();
        countText.setText("共 " + items.size() + " 个生词");
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void releasePlayer() {
        if (mediaPlayer != null) {
            // Stop and release are wrapped separately, so a failing stop still lets release run.
            try { mediaPlayer.stop(); } catch (Exception ignored) {}
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            // Nulling the player and file references makes repeated calls no-ops.
            mediaPlayer = null;
        }
        if (tempAudioFile != null) {
            tempAudioFile.delete();
            tempAudioFile = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Releasing on pause stops any playback and deletes the temporary file once the screen
        // leaves the foreground.
        releasePlayer();
    }
}
