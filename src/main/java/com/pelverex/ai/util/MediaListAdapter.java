/*
 * One list adapter used in two modes: mode 0 shows the lyric lines of a MusicLyricsOverlay as
 * plain text rows, and any other mode shows the FileFragment's files as thumbnails with selection
 * marks. The mode fixed at construction decides how target is cast, which list gives the count and
 * which holder type is built, so it must match the constructor used or the casts fail. File
 * binding resets leftover styling, tags the image with the item key, then hands thumbnail loading
 * to the fragment's executor or sets an icon at once.
 */
package com.pelverex.ai.util;

import com.pelverex.ai.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.ActionClickListener3;
import com.pelverex.ai.ActionRunnable2;
import com.pelverex.ai.UiTaskRunnable;
import com.pelverex.ai.fragment.FileItem;

import app.audio.ui.ChannelViewHolder;
import app.audio.ui.FileFragment;

public final class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final int mode;
    public final Object target;

    public MediaListAdapter(MusicLyricsOverlay musicLyricsOverlay, int i) {
        super();
        this.mode = i;
        this.target = musicLyricsOverlay;
    }

    public MediaListAdapter(FileFragment fileFragment, int i) {
        super();
        this.mode = i;
        this.target = fileFragment;
    }

    /**
     * Only mode 1 acts here: it clears the thumbnail's tag and restores the placeholder image;
     * other modes leave the holder unchanged.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        switch (this.mode) {
            case 1:
                ((ChannelViewHolder) holder).thumbnailView.setTag(null);
                ((ChannelViewHolder) holder).thumbnailView.setImageResource(R.color.thumbnail_placeholder);
                break;
        }
    }

    /**
     * The count is the size of the list behind the mode: lyric lines for mode 0, file items
     * otherwise.
     */
    @Override
    public final int getItemCount() {
        switch (this.mode) {
            case 0:
                return ((MusicLyricsOverlay) this.target).lyricLines.size();
            default:
                return ((FileFragment) this.target).fileItems.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        switch (this.mode) {
            // A lyric row shows only the text of the line at that position.
            case 0:
                ((SimpleTextHolder) holder).titleView.setText(((MusicLyricsOverlay) this.target).lyricLines.get(i).text);
                break;
            default:
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
                FileFragment fileFragment = (FileFragment) this.target;
                FileItem fileItem = fileFragment.fileItems.get(i);
                channelViewHolder.titleView.setText(fileItem.name);
                ImageView imageView = channelViewHolder.thumbnailView;

                // Undo the audio-icon styling a recycled view may still carry
                int currentPadding = imageView.getPaddingLeft();
                boolean hasColorFilter = imageView.getColorFilter() != null;
                ImageView.ScaleType currentScaleType = imageView.getScaleType();
                // The audio branch below sets padding, a color filter and FIT_CENTER, so a view
                // that last showed an audio file fails this check and gets the plain image look
                // back.
                if (currentPadding != 0 || hasColorFilter || currentScaleType != ImageView.ScaleType.CENTER_CROP) {
                    imageView.setPadding(0, 0, 0, 0);
                    imageView.setColorFilter(null);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackgroundResource(R.color.thumbnail_placeholder);
                }

                String itemKey = FileFragment.getTagKey(fileItem);
                // The tag holds the item's key, and the same key is passed to the loader task; the
                // placeholder shows until that task sets an image.
                imageView.setTag(itemKey);
                imageView.setImageResource(R.color.thumbnail_placeholder);

                // Lower-casing makes the extension check case-insensitive, so "IMG.JPG" takes the
                // image branch; images and videos load on the fragment's executor, and videos also
                // pass the content URI.
                String lowerName = fileItem.name.toLowerCase();
                if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png")) {
                    String cachedThumb = FileFragment.getTagKey(fileItem);
                    AppLog.AppLogger.appendAndLog(new StringBuilder("加载缩略图: "), fileItem.path, "FileFragment");
                    fileFragment.executor.execute(new ActionRunnable2(fileFragment, fileItem, fileItem.path, cachedThumb, imageView, 11));
                } else if (lowerName.endsWith(".mp4") || lowerName.endsWith(".avi") || lowerName.endsWith(".mov") ||
                        lowerName.endsWith(".mkv") || lowerName.endsWith(".wmv") || lowerName.endsWith(".flv")) {
                    String cachedThumb = FileFragment.getTagKey(fileItem);
                    AppLog.AppLogger.appendAndLog(new StringBuilder("加载视频缩略图: "), fileItem.path, "FileFragment");
                    fileFragment.executor.execute(new UiTaskRunnable(fileFragment, fileItem, fileItem.uri, fileItem.path, imageView, cachedThumb));
                } else if (lowerName.endsWith(".wav") || lowerName.endsWith(".mp3") || lowerName.endsWith(".aac") || lowerName.endsWith(".m4a")) {
                    android.content.Context ctx = imageView.getContext();
                    // Audio icons get 42 dp of padding on each side in pixels: at density 2.0 that
                    // is 84 px.
                    int padding = (int) (42.0f * ctx.getResources().getDisplayMetrics().density);
                    imageView.setPadding(padding, padding, padding, padding);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setColorFilter(ctx.getColor(R.color.brand_accent));
                    imageView.setBackgroundColor(ctx.getColor(R.color.dialog_theme_bg));
                    imageView.setImageResource(R.drawable.ic_audio_file);
                } else {
                    imageView.setImageResource(R.color.media_placeholder);
                }

                // Alpha is set in every branch because a recycled view may still be dimmed: a
                // selected item shows at 0.2 and others at 1.0. Multi-select checks membership in
                // selectedItems, single-select compares with selectedItem by reference, and with
                // neither mode the status icon is hidden.
                if (fileFragment.multiSelectMode) {
                    channelViewHolder.statusIconView.setVisibility(View.VISIBLE);
                    if (fileFragment.selectedItems.contains(fileItem)) {
                        channelViewHolder.statusIconView.setImageResource(R.drawable.ic_select_checked);
                        imageView.setAlpha(0.2f);
                    } else {
                        channelViewHolder.statusIconView.setImageResource(R.drawable.ic_select_unchecked);
                        imageView.setAlpha(1.0f);
                    }
                } else {
                    if (!fileFragment.singleSelectMode) {
                        channelViewHolder.statusIconView.setVisibility(View.GONE);
                        imageView.setAlpha(1.0f);
                    } else {
                        channelViewHolder.statusIconView.setVisibility(View.VISIBLE);
                        if (fileFragment.selectedItem == fileItem) {
                            channelViewHolder.statusIconView.setImageResource(R.drawable.ic_select_checked);
                            imageView.setAlpha(0.2f);
                        } else {
                            channelViewHolder.statusIconView.setImageResource(R.drawable.ic_select_unchecked);
                            imageView.setAlpha(1.0f);
                        }
                    }
                }

                // A new listener is made on each bind so it carries this row's item and
                // lower-cased name.
                imageView.setOnClickListener(new ActionClickListener3(21, this, fileItem, lowerName));
                break;
        }
    }

    /**
     * Mode 0 builds a SimpleTextHolder; other modes build a ChannelViewHolder and set its three
     * view fields by id lookups after construction, which the binding code relies on.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (this.mode) {
            case 0:
                return new SimpleTextHolder(f_2.d(viewGroup,  R.layout.item_lyric_line, viewGroup, false));
            default:

                View viewInflated = f_2.d(viewGroup, R.layout.item_media_file, viewGroup, false);
                ChannelViewHolder holder = new ChannelViewHolder(viewInflated);
                holder.thumbnailView = (ImageView) viewInflated.findViewById(R.id.iv_media_thumbnail);
                holder.statusIconView = (ImageView) viewInflated.findViewById(R.id.iv_media_status);
                holder.titleView = (TextView) viewInflated.findViewById(R.id.tv_media_title);
                return holder;

        }
    }
}
