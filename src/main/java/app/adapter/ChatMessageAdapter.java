/*
 * Backs three kinds of RecyclerView list, picked for good by which constructor runs. Mode 0 shows
 * chat messages with an optional typing row, mode 1 shows an image grid from either resource ids
 * or URLs, and mode 2 shows friend rows with a set of pending ids. The fields items, extra and
 * hasFooter change meaning with the mode, and every override switches on mode and casts them to
 * match. A method meant for one mode fails with a ClassCastException or NullPointerException in
 * another: for example, removeFriendById on a chat adapter casts its owner-id String to HashSet.
 */
package app.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelverex.ai.ItemClickListener;
import com.pelverex.ai.R;
import com.pelverex.ai.model.Friend;
import com.pelverex.ai.model.RobotMessage;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Start offsets in milliseconds for the typing dots, indexed by dot position in
     * onViewAttachedToWindow; a row with more than three dots would overrun this array.
     */
    public static final long[] ITEM_DELAYS = {0, 160, 320};
    /**
     * An ArrayList of RobotMessage (mode 0) or Friend (mode 2), the resource-id array in mode 1,
     * and null when mode 1 uses URLs.
     */
    public final Object items;
    // 0: robot messages, 1: images, 2: friends
    public final int mode;
    /**
     * The owner id String in mode 0, the URL array in mode 1, and the HashSet of pending friend
     * ids in mode 2.
     */
    public final Serializable extra;
    /**
     * Read by bindAvatar as a String; set to "" only by the chat constructor and left null
     * otherwise, and TextUtils.isEmpty treats both the same, so the placeholder shows.
     */
    public Object avatarUrl;
    // Meaning depends on mode: typing row (0), image urls instead of resource ids (1), alternate colours (2)
    public boolean hasFooter;

    /**
     * Friend mode starts with an empty list, no pending ids and hasFooter false, so rows keep the
     * layout's colours until a caller sets it.
     */
    public ChatMessageAdapter() {
        this.mode = 2;
        this.items = new ArrayList();
        this.extra = new HashSet();
    }

    /**
     * Chat mode; ownerId is later handed to RobotMessage.isMine to decide the row side and label,
     * and the typing row stays hidden until hasFooter is set.
     */
    public ChatMessageAdapter(String ownerId) {
        this.mode = 0;
        this.items = new ArrayList();
        this.hasFooter = false;
        this.avatarUrl = "";
        this.extra = ownerId;
    }

    /**
     * Resource-id mode; a null array yields zero items rather than an error.
     */
    public ChatMessageAdapter(int[] imageResIds) {
        this.mode = 1;
        this.items = imageResIds;
        this.extra = null;
        this.hasFooter = false;
    }

    /**
     * URL mode; hasFooter true is the switch that makes getItemCount and onBindViewHolder read
     * extra instead of items.
     */
    public ChatMessageAdapter(String[] imageUrls) {
        this.mode = 1;
        this.extra = imageUrls;
        this.items = null;
        this.hasFooter = true;
    }

    /**
     * Used for the typing row and for other people's messages. A row whose layout lacks the
     * placeholder view is left untouched, but a row that has it must also have avatarImage, which
     * is dereferenced in both branches. Example: avatarUrl "" hides the image and shows the
     * placeholder.
     */
    public void bindAvatar(ItemInfoHolder itemInfoHolder) {
        View view = itemInfoHolder.avatarPlaceholder;
        if (view == null) {
            return;
        }
        // The "http" prefix test accepts both http and https values; anything else, such as a bare
        // file name, falls back to the placeholder.
        if (!TextUtils.isEmpty((String) this.avatarUrl) && ((String) this.avatarUrl).startsWith("http")) {
            view.setVisibility(View.GONE);
            ImageView imageView = itemInfoHolder.avatarImage;
            imageView.setVisibility(View.VISIBLE);
            Glide.with(imageView.getContext()).load((String) this.avatarUrl).circleCrop().into(imageView);
            return;
        }
        itemInfoHolder.avatarImage.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    // Clears the pending state of the friend with this id and refreshes its row.
    public void removeFriendById(String str) {
        if (str == null) {
            return;
        }
        ((HashSet) this.extra).remove(str);
        for (int i = 0; i < ((ArrayList) this.items).size(); i++) {
            if (str.equals(((Friend) ((ArrayList) this.items).get(i)).getUserId())) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    // Removes the friend with this id from the list and returns it, or null if absent.
    public Friend takeFriendById(String str) {
        if (str == null) {
            return null;
        }
        ArrayList list = (ArrayList) this.items;
        for (int i = 0; i < list.size(); i++) {
            Friend friend = (Friend) list.get(i);
            if (str.equals(friend.getUserId())) {
                // The row is removed from the list before notifyItemRemoved so the count
                // RecyclerView reads afterwards already matches; only the first row with this id
                // goes.
                list.remove(i);
                notifyItemRemoved(i);
                return friend;
            }
        }
        return null;
    }

    /**
     * Refills the existing list in place because items is final; a null argument just empties it.
     * Works only in modes 0 and 2, where items is an ArrayList.
     */
    public void replaceItems(List list) {
        ArrayList arrayList = (ArrayList) this.items;
        arrayList.clear();
        if (list != null) {
            arrayList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        switch (this.mode) {
            case 0:
                int size = ((ArrayList) this.items).size();
                return this.hasFooter ? size + 1 : size;
            case 1:
                if (this.hasFooter) {
                    String[] imageUrls = (String[]) this.extra;
                    return imageUrls == null ? 0 : imageUrls.length;
                }
                int[] imageIds = (int[]) this.items;
                return imageIds == null ? 0 : imageIds.length;
            default:
                return ((ArrayList) this.items).size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (this.mode) {
            case 0:
                // Only the extra row at position == size is type 2; messages are 0 when isMine
                // holds for the owner id and 1 otherwise. Example: 3 messages with the footer give
                // types for positions 0 to 2 from the messages and 2 for position 3.
                return (this.hasFooter && position == ((ArrayList) this.items).size()) ? 2 : !((RobotMessage) ((ArrayList) this.items).get(position)).isSentBy((String) this.extra) ? 1 : 0;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.mode) {
            case 0:
                ItemInfoHolder itemInfoHolder = (ItemInfoHolder) holder;
                // The typing row carries no message, so only its avatar is bound.
                if (getItemViewType(position) == 2) {
                    bindAvatar(itemInfoHolder);
                    break;
                } else {
                    RobotMessage robotMessage = (RobotMessage) ((ArrayList) this.items).get(position);
                    itemInfoHolder.contentText.setText(robotMessage.getContent());
                    // A createdAt that parseIsoDate cannot read returns null and leaves the time
                    // blank instead of failing.
                    Date date = AppUtils.parseIsoDate(robotMessage.getCreatedAt());
                    // A new formatter on each bind gives 24-hour hours and minutes in the device
                    // locale.
                    itemInfoHolder.timeText.setText(date == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
                    boolean mine = robotMessage.isSentBy((String) this.extra);
                    // The role and ownership together pick one of four labels: a "user" role gives
                    // one of two person labels, and any other role one of two assistant labels,
                    // each split by whether the message is mine.
                    Object label = "user".equals(robotMessage.getSenderType()) ? mine ? "我" : "TA 本人" : mine ? "我的助手" : "TA 的助手";
                    TextView senderView = itemInfoHolder.senderText;
                    senderView.setText((CharSequence) label);
                    senderView.setVisibility(View.VISIBLE);
                    // For my own messages the avatar comes first from a local file, then from the
                    // value saved in preferences, then from the default icon. Other people's
                    // messages go through bindAvatar, and my messages with no avatarImage get no
                    // avatar.
                    if (mine && itemInfoHolder.avatarImage != null) {
                        Context context = itemInfoHolder.avatarImage.getContext();
                        File file = new File(context.getFilesDir(), "avatar_local.jpg");
                        if (file.exists()) {
                            // Bypassing Glide's memory and disk caches lets a replaced file at the
                            // same path show up instead of a cached earlier bitmap.
                            Glide.with(context).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.icon_user_default).error(R.drawable.icon_user_default).circleCrop().into(itemInfoHolder.avatarImage);
                            break;
                        } else {
                            SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.prefsName, 0);
                            String avatar = sharedPreferences.getString(AppConstants.userAvatarKey, "");
                            // An empty value, or one naming the local file that was just found
                            // missing, leaves nothing to load, so the default icon is set
                            // directly.
                            if (avatar.isEmpty() || "avatar_local.jpg".equals(avatar)) {
                                itemInfoHolder.avatarImage.setImageResource(R.drawable.icon_user_default);
                                break;
                            } else {
                                // Bare names get a fixed base address prepended; values that
                                // already start with "http" are loaded as they are.
                                if (!avatar.startsWith("http")) {
                                    avatar = "https://www.chat.example/jy/wxuser/116/images/avatar/".concat(avatar);
                                }
                                Glide.with(context).load(avatar).placeholder(R.drawable.icon_user_default).error(R.drawable.icon_user_default).circleCrop().into(itemInfoHolder.avatarImage);
                                break;
                            }
                        }
                    } else if (!mine) {
                        bindAvatar(itemInfoHolder);
                        break;
                    }
                }
                break;
            case 1:
                ImageHolder imageHolder = (ImageHolder) holder;
                int[] imageIds = (int[]) this.items;
                String[] imageUrls = (String[]) this.extra;
                // The length comes from whichever array is active. Since getItemCount returns that
                // same length, index equals position, for example 4 URLs and position 2 give index
                // 2; an empty array yields no rows, so the modulo never divides by zero.
                int length = this.hasFooter ? imageUrls.length : imageIds.length;
                int index = position % length;
                if (this.hasFooter) {
                    Glide.with(imageHolder.iconView.getContext()).load(imageUrls[index]).placeholder(R.drawable.ic_content_copy).error(R.drawable.ic_content_copy).centerCrop().into(imageHolder.iconView);
                } else {
                    Glide.with(imageHolder.iconView.getContext()).load(Integer.valueOf(imageIds[index])).centerCrop().into(imageHolder.iconView);
                }
                imageHolder.iconView.setOnClickListener(new ItemClickListener(index, 6, this));
                break;
            default:
                FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
                Friend friend = (Friend) ((ArrayList) this.items).get(position);
                String name = friend.getName();
                String id = friend.getUserId();
                // Missing names get a fixed placeholder label, and a null id shows "ID: -" instead
                // of "ID: null".
                if (name == null || name.isEmpty()) {
                    name = "未命名";
                }
                TextView nameView = friendViewHolder.nameView;
                nameView.setText(name);
                TextView idView = friendViewHolder.idView;
                idView.setText(id == null ? "ID: -" : "ID: ".concat(id));
                // In friend mode hasFooter selects darker text colours. There is no else branch,
                // so with hasFooter false the colours come from the layout.
                boolean darkStyle = this.hasFooter;
                TextView secondaryView = friendViewHolder.rejectButton;
                if (darkStyle) {
                    Context context = friendViewHolder.itemView.getContext();
                    nameView.setTextColor(context.getColor(R.color.text_dark));
                    idView.setTextColor(context.getColor(R.color.text_gray));
                    secondaryView.setTextColor(context.getColor(R.color.button_text_gray_color));
                }
                // Both buttons stay disabled while the id is in the pending set; HashSet accepts a
                // null lookup, so a friend without an id simply counts as not pending.
                boolean enabled = !((HashSet) this.extra).contains(id);
                TextView primaryView = friendViewHolder.acceptButton;
                primaryView.setEnabled(enabled);
                secondaryView.setEnabled(enabled);
                primaryView.setOnClickListener(new FriendClickListener(this, id, friendViewHolder, friend, 0));
                secondaryView.setOnClickListener(new FriendClickListener(this, id, friendViewHolder, friend, 1));
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // In chat mode the view type picks the layout: 0 gives the right-hand (own) bubble, 2 the
        // typing row, and anything else the left-hand bubble. Image mode looks up the icon view
        // once here so that binding can load into it directly.
        switch (this.mode) {
            case 0:
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                if (viewType == 0) {
                    return new ItemInfoHolder(inflater.inflate(R.layout.list_item_chat_message_right, viewGroup, false));
                }
                if (viewType == 2) {
                    return new ItemInfoHolder(inflater.inflate(R.layout.list_item_chat_send_typing, viewGroup, false));
                }
                return new ItemInfoHolder(inflater.inflate(R.layout.list_item_chat_message_left, viewGroup, false));
            case 1:
                ImageHolder imageHolder = new ImageHolder(com.baidu.mapapi.map.f_2.d(viewGroup, R.layout.list_item_icon, viewGroup, false));
                imageHolder.iconView = imageHolder.itemView.findViewById(R.id.icon);
                return imageHolder;
            default:
                return new FriendViewHolder(com.baidu.mapapi.map.f_2.d(viewGroup, R.layout.list_item_friend_friend_add_send, viewGroup, false));
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Each time a row with dots comes on screen, its dot animations restart. clearAnimation
        // runs first so a recycled view does not carry an old animation. When ValueAnimator
        // reports animators disabled, the dots are just shown fully opaque.
        switch (this.mode) {
            case 0:
                View[] dots = ((ItemInfoHolder) holder).loadingDots;
                if (dots != null) {
                    boolean areAnimatorsEnabled = ValueAnimator.areAnimatorsEnabled();
                    for (int i = 0; i < dots.length; i++) {
                        View view = dots[i];
                        view.clearAnimation();
                        if (!areAnimatorsEnabled) {
                            view.setAlpha(1.0f);
                        } else {
                            view.setAlpha(1.0f);
                            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.chat_loading_dot_fade);
                            // Staggering makes the dots pulse in turn: dot 0 starts at once, dot 1
                            // after 160 ms and dot 2 after 320 ms.
                            animation.setStartOffset(ITEM_DELAYS[i]);
                            view.startAnimation(animation);
                        }
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        switch (this.mode) {
            case 0:
                View[] dots = ((ItemInfoHolder) holder).loadingDots;
                if (dots != null) {
                    for (View view : dots) {
                        view.clearAnimation();
                    }
                    break;
                }
                break;
        }
    }
}
