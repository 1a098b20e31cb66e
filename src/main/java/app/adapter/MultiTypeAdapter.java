/*
 * Drives one RecyclerView list whose row kind is fixed per instance by viewType: 0 friends, 1
 * system messages, 2 reviews, 3 order items, 4 attachment entries, 5 vocabulary words, and 6 or
 * any other value audio files. The constructor that is called sets viewType, items and owner.
 * onCreateViewHolder then builds the holder for that single type, and onBindViewHolder casts both
 * the holder and items.get(position) to the matching classes, so the list contents must match the
 * type. Taps are handed to listener objects that receive this adapter, the owner or the holder,
 * together with the bound item and an integer action code.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.f_2;
import com.bumptech.glide.Glide;
import com.pelverex.ai.ActionClickListener3;
import com.pelverex.ai.InstructionItemClickListener;
import com.pelverex.ai.MessageRefreshListener;
import com.pelverex.ai.ProductDetailRef;
import com.pelverex.ai.R;
import com.pelverex.ai.VocabularyActivity;
import com.pelverex.ai.model.Friend;
import com.pelverex.ai.model.Review;
import com.pelverex.ai.model.ReviewItem;
import com.pelverex.ai.model.SystemMessage;
import com.pelverex.ai.model.VocabularyItem;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.service.AudioFileInfo;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.SwipeActionLayout;

import app.audio.ui.AudioActionClickListener;
import app.audio.ui.AudioViewHolder;
import app.audio.ui.BleAudioFragment;

import compat.ColorResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * 多类型列表适配器：按构造时确定的类型绑定不同的数据和列表项
 */
public final class MultiTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set once in a constructor and never changed, so every row of one adapter uses the same
     * layout; an element of the wrong class in items fails with a ClassCastException at bind time.
     */
    public final int viewType;

    /** 绑定时使用的外部对象（回调或所属页面） */
    public Object owner;
    /**
     * The element class depends on viewType (Friend, SystemMessage, Review, ReviewItem,
     * AttachmentInfo, VocabularyItem or AudioFileInfo); the list is null after the int-only
     * constructor until the caller assigns it.
     */
    public ArrayList items;

    // ── Constructors ────────────────────────────────────────

    /** 指定类型，数据与外部对象由调用方设置 */
    public MultiTypeAdapter(int viewType) {
        // Leaves items and owner null. Types 2 and 3 are reachable only through this constructor,
        // and their bind code casts owner, so the caller must set both fields before the list
        // binds.
        this.viewType = viewType;
    }

    /** 类型 0：Friend 列表 */
    public MultiTypeAdapter() {
        this.viewType = 0;
        // Type 0 has no owner; its row listeners receive this adapter instead.
        this.items = new ArrayList();
    }

    /** 类型 6：音频文件列表 */
    public MultiTypeAdapter(BleAudioFragment activity, ArrayList contacts) {
        this.viewType = 6;
        this.owner = activity;
        // Keeps the caller's list itself, not a copy, so the fragment and the adapter share the
        // same contents.
        this.items = contacts;
    }

    /** 类型 1：SystemMessage 列表 */
    public MultiTypeAdapter(MessageRefreshListener activity) {
        this.viewType = 1;
        this.items = new ArrayList();
        this.owner = activity;
    }

    /** 类型 4：设备列表 */
    public MultiTypeAdapter(InstructionItemClickListener activity) {
        this.viewType = 4;
        this.items = new ArrayList();
        this.owner = activity;
    }

    /** 类型 5：生词列表 */
    public MultiTypeAdapter(VocabularyActivity activity) {
        this.viewType = 5;
        this.items = new ArrayList();
        this.owner = activity;
    }

    @Override
    public int getItemCount() {
        // Only types 2 and 3 tolerate a null items and report 0 rows; every other type throws a
        // NullPointerException until items is assigned.
        switch (viewType) {
            case 0: return items.size();
            case 1: return items.size();
            case 2: return items != null ? items.size() : 0;
            case 3: return items != null ? items.size() : 0;
            case 4: return items.size();
            case 5: return items.size();
            default: return items.size();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Shared by the friend case and the audio case for their second text line.
        String line2;

        switch (viewType) {
            case 0: { // Friend
                MessageViewHolder h = (MessageViewHolder) holder;
                Friend item = (Friend) items.get(position);
                String nickname = item.getName();
                String userid = item.getUserid();
                // A null or empty name is replaced by a fixed placeholder label.
                if (nickname == null || nickname.isEmpty()) nickname = "\u672a\u547d\u540d";
                h.titleView.setText(nickname);
                // A null id gives "ID: -" instead of "ID: null".
                line2 = userid != null ? ("ID: " + userid) : "ID: -";
                h.subtitleView.setText(line2);
                // Alpha and enabled state are reset on every bind, so a recycled row never keeps a
                // dimmed or disabled look from the row it showed before.
                h.iconView.setAlpha(1.0f);
                h.actionView.setAlpha(1.0f);
                h.iconView.setEnabled(true);
                h.actionView.setEnabled(true);
                // Both listeners carry the same friend; the trailing 0 or 1 tells
                // InviteClickListener which of the two views was tapped.
                h.iconView.setOnClickListener(new InviteClickListener(this, item, 0));
                h.actionView.setOnClickListener(new InviteClickListener(this, item, 1));
                break;
            }
            case 1: { // SystemMessage
                RowViewHolder h = (RowViewHolder) holder;
                SystemMessage msg = (SystemMessage) items.get(position);
                String title = msg.title;
                String content = msg.content;
                h.titleView.setText(title);
                h.artistView.setText(content);
                // Only the exact msgType "custom" selects the first label; null or any other value
                // gets the second.
                String msgType = "custom".equals(msg.msgType) ? "\u6d3b\u52a8" : "\u7cfb\u7edf";
                h.durationView.setText(msgType);
                // The publish time wins when it is non-null and non-empty; otherwise createdAt is
                // used, and either value is turned into relative text.
                String timeStr = msg.publishedAt != null && !msg.publishedAt.isEmpty()
                        ? msg.publishedAt : msg.createdAt;
                timeStr = AppUtils.formatRelativeTime(timeStr);
                h.statusView.setText(timeStr);
                boolean read = msg.read;
                // 8 is View.GONE and 0 is View.VISIBLE, so the container is hidden for read
                // messages and shown for unread ones.
                int vis = read ? 8 : 0;
                h.container.setVisibility(vis);
                h.itemView.setOnClickListener(
                        new ActionClickListener(this, 9, msg));
                break;
            }
            case 2: { // Review
                ReviewViewHolder h = (ReviewViewHolder) holder;
                Review item = (Review) items.get(position);
                // The owner must be a ProductDetailRef; it receives the image-thumbnail taps
                // below.
                ProductDetailRef adapter = (ProductDetailRef) owner;
                String avatarUrl = item.getAvatarUrl();
                // Both branches apply the same circular transform; a null or empty URL loads the
                // placeholder drawable directly.
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    Glide.with(h.itemView.getContext())
                            .load(avatarUrl)
                            .placeholder(R.drawable.ic_avatar_placeholder)
                            .error(R.drawable.ic_avatar_placeholder)
                            .transform(new CircleFitTransformation())
                            .into(h.iconView);
                } else {
                    Glide.with(h.itemView.getContext())
                            .load(R.drawable.ic_avatar_placeholder)
                            .transform(new CircleFitTransformation())
                            .into(h.iconView);
                }
                h.titleView.setText(item.getMaskedUserName());
                android.view.ViewGroup starContainer = h.rowBar;
                if (starContainer != null) {
                    // The stars are rebuilt on each bind, because a recycled holder still contains
                    // the stars of its previous review.
                    starContainer.removeAllViews();
                    int rating = item.getRating();
                    // Stars are 12 dp square, which is 24 px at density 2.0; the 2 px side margins
                    // are raw pixels, not dp.
                    int starSizePx = (int) (12 * h.itemView.getContext().getResources()
                            .getDisplayMetrics().density);
                    // There are always five stars, and the first rating of them are filled: rating
                    // 3 gives three filled and two outlined, 0 or less gives all outlined, and 5
                    // or more gives all filled.
                    for (int i = 0; i < 5; i++) {
                        ImageView star = new ImageView(h.itemView.getContext());
                        android.view.ViewGroup.MarginLayoutParams lp =
                                new LinearLayout.LayoutParams(starSizePx, starSizePx);
                        ((LinearLayout.LayoutParams) lp).setMargins(2, 0, 2, 0);
                        star.setLayoutParams(lp);
                        star.setImageResource(
                                i < rating ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
                        starContainer.addView(star);
                    }
                }
                h.subtitleView.setText(item.getContent());
                LinearLayout imgBar = h.footerBar;
                if (imgBar != null) {
                    imgBar.removeAllViews();
                    // isEmpty is called directly on the result, so getBuyerImages must not return
                    // null; an empty list hides the strip with GONE.
                    ArrayList images = item.getBuyerImages();
                    if (!images.isEmpty()) {
                        imgBar.setVisibility(View.VISIBLE);
                        // Thumbnails are 80 dp square with a 4 dp right margin; at density 3.0
                        // that is 240 px and 12 px.
                        int sizePx = (int) (80 * h.itemView.getContext().getResources()
                                .getDisplayMetrics().density);
                        int spacePx = (int) (4 * h.itemView.getContext().getResources()
                                .getDisplayMetrics().density);
                        for (Iterator imgIt = images.iterator(); imgIt.hasNext(); ) {
                            String url = (String) imgIt.next();
                            ImageView iv = new ImageView(h.itemView.getContext());
                            android.view.ViewGroup.MarginLayoutParams lp =
                                    new LinearLayout.LayoutParams(sizePx, sizePx);
                            ((LinearLayout.LayoutParams) lp).setMargins(0, 0, spacePx, 0);
                            iv.setLayoutParams(lp);
                            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                            iv.setClickable(true);
                            iv.setFocusable(true);
                            Glide.with(h.itemView.getContext())
                                    .load(url)
                                    .placeholder(R.drawable.ic_order_placeholder)
                                    .into(iv);
                            // Each thumbnail passes code 18 and its own URL to the
                            // ProductDetailRef owner.
                            iv.setOnClickListener(
                                    new ActionClickListener(adapter, 18, url));
                            imgBar.addView(iv);
                        }
                    } else {
                        imgBar.setVisibility(View.GONE);
                    }
                }
                h.timeView.setText(item.getTime());
                break;
            }
            case 3: { // ReviewItem
                PlaybackItemHolder h = (PlaybackItemHolder) holder;
                ReviewItem item = (ReviewItem) items.get(position);
                // The owner must implement InstructionItemClickListener, because it receives the
                // action-button taps with code 19.
                InstructionItemClickListener instructions = (InstructionItemClickListener) owner;
                // The title view shows the product name, and the subtitle view shows the order
                // time.
                String orderNo = item.getOrderTime();
                h.subtitleView.setText(orderNo);
                String productName = item.getProductName();
                h.titleView.setText(productName);
                // Price, quantity and total are concatenated exactly as the getters return them,
                // with no rounding or number formatting.
                String priceLine = "\u00a5" + item.getPrice();
                h.timeView.setText(priceLine);
                String qtyLine = "x" + item.getNum();
                h.sizeView.setText(qtyLine);
                String totalLine = "\u5c0f\u8ba1\uff1a\u00a5" + item.getTotalAmt();
                h.statusView.setText(totalLine);
                h.actionButton.setVisibility(View.VISIBLE);
                h.actionButton.setOnClickListener(
                        new ActionClickListener(instructions, 19, item));
                String imageUrl = item.getImageUrl();
                // Without a URL the placeholder is set directly, which also replaces any image
                // left from a recycled row.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Glide.with(h.itemView.getContext())
                            .load(imageUrl)
                            .placeholder(R.drawable.ic_order_placeholder)
                            .error(R.drawable.ic_order_placeholder)
                            .centerCrop()
                            .into(h.iconView);
                } else {
                    h.iconView.setImageResource(R.drawable.ic_order_placeholder);
                }
                break;
            }
            case 4: { // 设备：名称 + 信号强度
                DualTextHolder h = (DualTextHolder) holder;
                AttachmentInfo dev = (AttachmentInfo) items.get(position);
                TextView view = h.title;
                String devName = dev.name;
                // A null, empty or whitespace-only name shows a fixed fallback label.
                if (devName == null || devName.trim().isEmpty()) devName = "\u672a\u77e5\u8bbe\u5907";
                view.setText(devName);
                // The second line is a fixed prefix, then dev.size, then " dBm"; a size of -60
                // ends in "-60 dBm".
                StringBuilder rssi = new StringBuilder("\u4fe1\u53f7 ");
                rssi.append(dev.size).append(" dBm");
                h.subtitle.setText(rssi.toString());
                h.itemView.setOnClickListener(
                        new ActionClickListener(this, 20, dev));
                break;
            }
            case 5: { // VocabularyItem
                SwipeItemViewHolder h = (SwipeItemViewHolder) holder;
                VocabularyItem item = (VocabularyItem) items.get(position);
                // activeLayout is a static shared by all rows; if it points at the layout this
                // holder is reusing, it is cleared so the record does not outlive the old row.
                SwipeActionLayout sl = SwipeActionLayout.activeLayout;
                SwipeActionLayout holderLayout = h.swipeLayout;
                if (sl == holderLayout) {
                    SwipeActionLayout.activeLayout = null;
                }
                // Any running animation on the back view is cancelled and its translation reset to
                // 0, which closes a row left swiped open before recycling.
                View back = holderLayout.contentView;
                if (back != null) {
                    back.animate().cancel();
                    holderLayout.contentView.setTranslationX(0f);
                }
                String word = item.getWord();
                h.wordText.setText(word);
                String trans = item.getTranslation();
                TextView subtitle = h.subtitleText;
                // A null or blank translation shows a prompt in the highlight colour with a kind 0
                // listener. Otherwise the listener is set to null, so a recycled row keeps no
                // stale kind 0 listener.
                if (trans != null && !trans.trim().isEmpty()) {
                    subtitle.setText(trans);
                    subtitle.setTextColor(
                            ColorResolver.getColor(h.itemView.getContext(), R.color.done_white));
                    subtitle.setOnClickListener(null);
                } else {
                    subtitle.setText("\u70b9\u6b64\u83b7\u53d6\u8bd1\u6587");
                    subtitle.setTextColor(
                            ColorResolver.getColor(h.itemView.getContext(), R.color.highlight_blue));
                    subtitle.setOnClickListener(new VocabularyClickListener(this, item, 0));
                }
                // The kind 1 listener and the ActionClickListener3 with code 18 are rebuilt on
                // every bind, so each carries the current item and holder.
                VocabularyClickListener delClick = new VocabularyClickListener(this, item, 1);
                h.actionContainer.setOnClickListener(delClick);
                ActionClickListener3 dsClick =
                        new ActionClickListener3(18, this, h, item);
                h.dateText.setOnClickListener(dsClick);
                break;
            }
            default: { // 音频文件
                AudioViewHolder h = (AudioViewHolder) holder;
                AudioFileInfo audio = (AudioFileInfo) items.get(position);
                String name = audio.fileName;
                h.titleView.setText(name);
                // The size text below is computed from audio.createdAt.
                long size = audio.createdAt;
                String sizeStr;
                // The thresholds are 1024 and 1048576: 1536 gives "1.5 KB" and 3145728 gives "3.0
                // MB", with the default locale's decimal separator.
                if (size < 1024L) {
                    sizeStr = size + " B";
                } else if (size < 1048576L) {
                    sizeStr = String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
                } else {
                    sizeStr = String.format(Locale.getDefault(), "%.1f MB", size / 1048576.0);
                }
                String dateStr = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        .format(new Date(audio.lastModified));
                line2 = sizeStr + " | " + audio.mimeType + " | " + dateStr;
                h.timeView.setText(line2);
                // The owner must be a BleAudioFragment; it is reached through the holder's adapter
                // reference.
                BleAudioFragment frag = (BleAudioFragment) h.adapter.owner;
                // While any summary runs, every row's button is disabled, and only the file whose
                // absolute path equals currentTaskId shows the in-progress label.
                boolean isSumCurrent = frag.isSummarizing
                        && audio.file != null
                        && audio.file.getAbsolutePath().equals(frag.currentTaskId);
                boolean enabled = !frag.isSummarizing;
                h.playButton.setEnabled(enabled);
                h.playButton.setText(isSumCurrent ? "\u603b\u7ed3\u4e2d..." : "AI\u603b\u7ed3");
                h.playButton.setOnClickListener(
                        new AudioActionClickListener(h, audio, 0));

                // A missing file maps to an empty path, which is then used both for the
                // current-file check and as the delete payload.
                String auPath = audio.file != null
                        ? audio.file.getAbsolutePath() : "";
                boolean isCurrent = frag.isCurrentFile(auPath);

                // fileSize is clamped into 0..Integer.MAX_VALUE before the int cast, so a huge or
                // negative long cannot wrap.
                int knownTotal = Math.max(0,
                        (int) Math.min(Integer.MAX_VALUE, audio.fileSize));
                int totalMs = isCurrent && frag.decodedPositionMs > 0
                        ? frag.decodedPositionMs
                        : knownTotal;
                // If the current row still has no total, the decoder is asked for its duration; a
                // positive result is cached in frag.decodedPositionMs, so this bind writes
                // fragment state and later binds skip the query.
                if (isCurrent && totalMs <= 0 && frag.audioDecoderHolder != null) {
                    int decodedTotal = frag.audioDecoderHolder.getDuration();
                    if (decodedTotal > 0) {
                        frag.decodedPositionMs = decodedTotal;
                        totalMs = decodedTotal;
                    }
                }
                totalMs = Math.max(totalMs, 0);
                // Only the current file shows a position. A known total caps that position, so the
                // current time never exceeds the total.
                int currentMs = isCurrent
                        ? Math.max(0, frag.playbackPositionMs)
                        : 0;
                if (totalMs > 0) {
                    currentMs = Math.min(currentMs, totalMs);
                }

                String currentText = BleAudioFragment.formatDuration(frag, currentMs);
                h.summaryView.setText(currentText);

                // A positive total below 1000 ms is passed as 1000; for example, 400 ms is
                // formatted as 1000, and an unknown total as 0.
                String totalText = BleAudioFragment.formatDuration(frag,
                        totalMs > 0 ? Math.max(totalMs, 1000) : 0);
                h.statusView.setText(totalText);

                h.progressBar.setMax(1000);
                int progress = 0;
                if (totalMs > 0) {
                    // The long multiplication avoids int overflow; 30000 ms of 120000 ms gives
                    // 30000*1000/120000 = 250 on the 0..1000 scale.
                    progress = (int) (currentMs * 1000L / totalMs);
                }
                progress = Math.max(0, Math.min(progress, 1000));
                h.progressBar.setProgress(progress);

                // Delete is enabled only for the current file while it is playing, paused or at a
                // non-zero position; otherwise it is drawn at half opacity.
                boolean hasContent = isCurrent
                        && (frag.isPlaying || frag.isPaused || currentMs > 0);
                h.deleteButton.setEnabled(hasContent);
                h.deleteButton.setAlpha(hasContent ? 1.0f : 0.5f);

                // There are three states. Playing or paused shows a disabled button with the pause
                // icon and makes sizeView visible. A current file stopped partway (a position
                // above 0, and below the total when one is known) gets the resume label. Anything
                // else gets the plain play label.
                if (isCurrent && (frag.isPlaying || frag.isPaused)) {
                    h.summarizeButton.setText("播放中");
                    h.summarizeButton.setEnabled(false);
                    h.summarizeButton.setIconResource(android.R.drawable.ic_media_pause);
                    h.sizeView.setVisibility(View.VISIBLE);
                } else if (isCurrent && currentMs > 0
                        && (totalMs <= 0 || currentMs < totalMs)) {
                    h.summarizeButton.setText("继续播放");
                    h.summarizeButton.setEnabled(true);
                    h.summarizeButton.setIconResource(android.R.drawable.ic_media_play);
                    h.sizeView.setVisibility(View.GONE);
                } else {
                    h.summarizeButton.setText("播放");
                    h.summarizeButton.setEnabled(true);
                    h.summarizeButton.setIconResource(android.R.drawable.ic_media_play);
                    h.sizeView.setVisibility(View.GONE);
                }
                // Kind 1 goes on summarizeButton, kind 0 on playButton and kind 2 on moreButton,
                // each with the holder and this file; delete uses code 24 with the path.
                h.summarizeButton.setOnClickListener(
                        new AudioActionClickListener(h, audio, 1));

                h.deleteButton.setOnClickListener(
                        new ActionClickListener(h, 24, auPath));

                AudioActionClickListener actionsClick =
                        new AudioActionClickListener(h, audio, 2);
                h.moreButton.setOnClickListener(actionsClick);
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Switches on the field this.viewType rather than the parameter, because every row of one
        // adapter shares a single type.
        switch (this.viewType) {
            case 0: { // Friend
                View view = f_2.d(parent, R.layout.item_message, parent, false);
                return new MessageViewHolder(view);
            }
            case 1: { // SystemMessage
                View view = f_2.d(parent, R.layout.item_review_row, parent, false);
                return new RowViewHolder(view);
            }
            case 2: { // Review
                View view = f_2.d(parent, R.layout.item_review, parent, false);
                // The review and order-item holders get their view fields right after
                // construction, so binding relies on these ids existing in the inflated layouts.
                ReviewViewHolder h = new ReviewViewHolder(view);
                h.iconView    = view.findViewById(R.id.userAvatar);
                h.titleView   = view.findViewById(R.id.productTitle);
                h.subtitleView = view.findViewById(R.id.reviewContent);
                h.timeView    = view.findViewById(R.id.reviewTime);
                h.rowBar      = view.findViewById(R.id.ratingContainer);
                h.footerBar   = view.findViewById(R.id.reviewImages);
                return h;
            }
            case 3: { // ReviewItem
                View view = f_2.d(parent, R.layout.item_review_item, parent, false);
                PlaybackItemHolder h = new PlaybackItemHolder(view);
                h.titleView    = view.findViewById(R.id.productName);
                h.iconView     = view.findViewById(R.id.productIcon);
                h.subtitleView = view.findViewById(R.id.orderTime);
                h.timeView     = view.findViewById(R.id.orderPrice);
                h.sizeView     = view.findViewById(R.id.orderNum);
                h.statusView   = view.findViewById(R.id.orderTotal);
                h.actionButton = view.findViewById(R.id.writeReviewButton);
                return h;
            }
            case 4: { // 设备
                View view = f_2.d(parent, R.layout.item_upload_file, parent, false);
                DualTextHolder h = new DualTextHolder(view);
                h.title    = view.findViewById(R.id.reviewDate);
                h.subtitle = view.findViewById(R.id.reviewCount);
                return h;
            }
            case 5: { // VocabularyItem
                View view = f_2.d(parent, R.layout.item_vocabulary_swipe, parent, false);
                return new SwipeItemViewHolder(view);
            }
            default: { // 音频文件
                View view = f_2.d(parent, R.layout.item_storage_file, parent, false);
                // The audio holder keeps this adapter, so binding can reach the fragment through
                // h.adapter.owner.
                return new AudioViewHolder(this, view);
            }
        }
    }

}
