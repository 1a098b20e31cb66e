/*
 * Backs a RecyclerView chat list, choosing one of three row layouts per message: notices get a
 * single text row, assistant messages get MediaMessageHolder rows, and every other message gets
 * RobotMessageHolder rows. Both bubble kinds run the same pipeline: pick how to show the body by
 * message kind, then cleanContent strips link noise from text, formatTime renders the timestamp,
 * and bindExtras draws the order note and one row per attachment. For assistant text, image URLs
 * found in the body are first turned into extra image attachments, so they appear as rows and are
 * also stripped from the shown text. Clicks go to ChatMessageClickListener or ActionClickListener
 * with this adapter, the message and an action code.
 */
package app.adapter;

import com.pelverex.ai.R;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelverex.ai.model.ChatAttachment;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.OrderNote;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.util.AppConstants;

import compat.ColorResolver;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Matches http or https followed by any run of printable non-space ASCII, so trailing
     * punctuation such as "." or ")" becomes part of the match.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("https?://[\\x21-\\x7E]+");
    public ChatMessageListener listener;
    /**
     * The adapter's own copy of the rows; positions here are the RecyclerView adapter positions.
     */
    public final ArrayList messages = new ArrayList();

    public static String cleanContent(String str, List list) {
        if (str == null) {
            return null;
        }
        String strReplaceAll = str.replaceAll("\\[([^\\]]*)\\]\\(([^)]*)\\)", "$1");
        if (list != null && !list.isEmpty()) {
            ArrayList arrayList = collectAttachmentUrls(list);
            if (!arrayList.isEmpty()) {
                Matcher matcher = URL_PATTERN.matcher(strReplaceAll);
                StringBuffer stringBuffer = new StringBuffer();
                while (matcher.find()) {
                    String strGroup = matcher.group();
                    Iterator it2 = arrayList.iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            if (strGroup.contains((String) it2.next())) {
                                strGroup = "";
                                break;
                            }
                        } else {
                            // Kept URLs are quoted because appendReplacement treats "$" and "\" in
                            // the replacement as group references and escapes.
                            strGroup = Matcher.quoteReplacement(strGroup);
                            break;
                        }
                    }
                    matcher.appendReplacement(stringBuffer, strGroup);
                }
                matcher.appendTail(stringBuffer);
                strReplaceAll = stringBuffer.toString();
            }
            return strReplaceAll.replaceAll("[，,、]?\\s*链接为\\s*[。.；;，,]?\\s*$", "").replaceAll("[，,、；;\\s]+$", "").trim();
        }
        return strReplaceAll.trim();
    }

    /**
     * Gathers the non-null, non-empty URLs of the attachments in list order; a null list gives an
     * empty list.
     */
    public static ArrayList collectAttachmentUrls(List list) {
        ArrayList arrayList = new ArrayList();
        if (list == null) {
            return arrayList;
        }
        for (ChatAttachment chatAttachment : (List<ChatAttachment>) list) {
            String strUrl = chatAttachment.extractUrl();
            if (strUrl != null && !strUrl.isEmpty()) {
                arrayList.add(strUrl);
            }
        }
        return arrayList;
    }

    /**
     * Reads the timestamp as UTC wall time without fractional seconds or zone, then shows it as
     * HH:mm in the device's default zone. For example, "...T08:30:00Z" shows 16:30 on a device at
     * UTC+8. Null, empty or unparseable input gives "".
     */
    public static String formatTime(String str) {
        if (str != null) {
            try {
                if (!str.isEmpty()) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Removing "Z" lets the fixed pattern parse. parse(String) ignores text after
                    // the seconds, so ".123" or an offset is dropped, and the value is read as
                    // UTC.
                    Date date = simpleDateFormat.parse(str.replace("Z", ""));
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    return date != null ? simpleDateFormat2.format(date) : "";
                }
            } catch (Exception unused) {
            }
        }
        return "";
    }

    public static String getFileExtension(String str) {
        if (str == null) {
            return "";
        }
        // Cuts at the first '?' or, when there is none, at the first '#', so a query or fragment
        // is not taken as the extension.
        int iIndexOf = str.indexOf(63);
        if (iIndexOf < 0) {
            iIndexOf = str.indexOf(35);
        }
        if (iIndexOf >= 0) {
            str = str.substring(0, iIndexOf);
        }
        int iLastIndexOf = str.lastIndexOf(46);
        return (iLastIndexOf < 0 || iLastIndexOf == str.length() - 1) ? "" : str.substring(iLastIndexOf + 1).toLowerCase(Locale.US);
    }

    /**
     * Replaces the whole list with a copy of the caller's items and redraws everything; null
     * clears the list.
     */
    public final void setMessages(List list) {
        this.messages.clear();
        if (list != null) {
            this.messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the message by equals. If it is not in the list nothing happens; otherwise only that
     * row is rebound so the send-state label updates.
     */
    public final void updateSendStatus(ChatMessage chatMessage, int i) {
        int iIndexOf = this.messages.indexOf(chatMessage);
        if (iIndexOf >= 0) {
            ((ChatMessage) this.messages.get(iIndexOf)).setStatus(i);
            notifyItemChanged(iIndexOf);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        return this.messages.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemViewType(int i) {
        ChatMessage chatMessage = (ChatMessage) this.messages.get(i);
        if (chatMessage.isSystem()) {
            return 2;
        }
        return chatMessage.isAgent() ? 1 : 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflaterFrom = LayoutInflater.from(viewGroup.getContext());
        // Type 1 builds a MediaMessageHolder; the avatar view looked up here is not stored in the
        // holder.
        if (i == 1) {
            View viewInflate = layoutInflaterFrom.inflate(R.layout.item_chat_media_message, viewGroup, false);
            MediaMessageHolder mediaMessageHolder = new MediaMessageHolder(viewInflate);
            mediaMessageHolder.title = (TextView) viewInflate.findViewById(R.id.tv_content);
            mediaMessageHolder.icon = (ImageView) viewInflate.findViewById(R.id.iv_icon);
            mediaMessageHolder.thumbnail = (ImageView) viewInflate.findViewById(R.id.iv_thumbnail);
            mediaMessageHolder.subtitle = (TextView) viewInflate.findViewById(R.id.tv_subtitle);
            ImageView avatarView = (ImageView) viewInflate.findViewById(R.id.iv_avatar);
            return mediaMessageHolder;
        }
        // Any type other than 1 or 2, which means 0, builds a RobotMessageHolder; only type 2
        // falls through to the single text row.
        if (i != 2) {
            View viewInflate2 = layoutInflaterFrom.inflate(R.layout.item_chat_robot_message, viewGroup, false);
            RobotMessageHolder robotMessageHolder = new RobotMessageHolder(viewInflate2);
            robotMessageHolder.content = (TextView) viewInflate2.findViewById(R.id.tv_content);
            robotMessageHolder.avatar = (ImageView) viewInflate2.findViewById(R.id.iv_icon);
            robotMessageHolder.statusIcon = (ImageView) viewInflate2.findViewById(R.id.iv_thumbnail);
            robotMessageHolder.time = (TextView) viewInflate2.findViewById(R.id.tv_subtitle);
            robotMessageHolder.sender = (TextView) viewInflate2.findViewById(R.id.tv_sender);
            robotMessageHolder.menuIcon = (ImageView) viewInflate2.findViewById(R.id.iv_avatar);
            return robotMessageHolder;
        }
        View viewInflate3 = layoutInflaterFrom.inflate(R.layout.item_chat_single_text, viewGroup, false);
        SingleTextHolder singleTextHolder = new SingleTextHolder(viewInflate3);
        singleTextHolder.text = (TextView) viewInflate3.findViewById(R.id.tv_content);
        return singleTextHolder;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ChatMessage chatMessage = (ChatMessage) this.messages.get(i);
        if (holder instanceof RobotMessageHolder) {
            RobotMessageHolder robotMessageHolder = (RobotMessageHolder) holder;
            ImageView imageView = robotMessageHolder.menuIcon;
            Context context = imageView.getContext();
            File file = new File(context.getFilesDir(), "avatar_local.jpg");
            // A locally saved avatar file wins over the preference value. The memory and disk
            // caches are skipped because the file path stays the same when its contents are
            // replaced.
            if (file.exists()) {
                ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(file).skipMemoryCache(true)).diskCacheStrategy(DiskCacheStrategy.NONE)).placeholder(R.drawable.ic_avatar_user_default)).error(R.drawable.ic_avatar_user_default)).circleCrop()).into(imageView);
            } else {
                String string2 = context.getSharedPreferences(AppConstants.prefsName, 0).getString(AppConstants.userAvatarKey, "");
                // An empty preference, or one naming the local file that is already known to be
                // absent, falls back to the default avatar resource.
                if (string2.isEmpty() || "avatar_local.jpg".equals(string2)) {
                    imageView.setImageResource(R.drawable.ic_avatar_user_default);
                } else {
                    // A value not starting with "http", which also covers https, is treated as a
                    // file name under a fixed avatar base URL.
                    if (!string2.startsWith("http")) {
                        string2 = "https://avatars.example/jy/wxuser/116/images/avatar/" + string2;
                    }
                    ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(string2).placeholder(R.drawable.ic_avatar_user_default)).error(R.drawable.ic_avatar_user_default)).circleCrop()).into(imageView);
                }
            }
            List listD = chatMessage.getAttachments();
            // The three body branches share the two image views. Text hides both, video shows the
            // preview and the overlay view, and anything else shows only the image.
            if (chatMessage.isText()) {
                String strA = cleanContent(chatMessage.getContent(), listD);
                robotMessageHolder.content.setText(strA);
                robotMessageHolder.content.setVisibility((strA == null || strA.isEmpty()) ? 8 : 0);
                robotMessageHolder.avatar.setVisibility(View.GONE);
                robotMessageHolder.statusIcon.setVisibility(View.GONE);
            } else if (chatMessage.isVideo()) {
                robotMessageHolder.content.setVisibility(View.GONE);
                robotMessageHolder.avatar.setVisibility(View.VISIBLE);
                robotMessageHolder.statusIcon.setVisibility(View.VISIBLE);
                String strI2 = chatMessage.getLocalImagePath();
                // For a video with a usable local path, the frame at time 0 of the local file
                // becomes the preview; otherwise the preview is cleared and filled with a color.
                if (strI2 != null && androidx.recyclerview.widget.TextHelpers.u(strI2)) {
                    ((RequestBuilder) ((RequestBuilder) Glide.with(robotMessageHolder.avatar.getContext()).asBitmap().load(new File(strI2)).frame(0L)).centerCrop()).into(robotMessageHolder.avatar);
                } else {
                    Glide.with(robotMessageHolder.avatar.getContext()).clear(robotMessageHolder.avatar);
                    robotMessageHolder.avatar.setImageDrawable(null);
                    robotMessageHolder.avatar.setBackgroundColor(ColorResolver.getColor(robotMessageHolder.avatar.getContext(), R.color.thumbnail_placeholder));
                }
                // Action code 2 marks a video tap from this row type; the other branches use 3 and
                // 4, and the assistant row uses 0 and 1.
                robotMessageHolder.avatar.setOnClickListener(new ChatMessageClickListener(this, chatMessage, 2));
            } else {
                robotMessageHolder.content.setVisibility(View.GONE);
                robotMessageHolder.avatar.setVisibility(View.VISIBLE);
                robotMessageHolder.statusIcon.setVisibility(View.GONE);
                String strH = chatMessage.getImageUrl();
                String strI3 = chatMessage.getLocalImagePath();
                // The remote media URL is preferred. The local file is used only when there is no
                // URL, and a fixed placeholder is used when neither is present.
                if (strH == null || strH.isEmpty()) {
                    if (strI3 != null && androidx.recyclerview.widget.TextHelpers.u(strI3)) {
                        ((RequestBuilder) Glide.with(robotMessageHolder.avatar.getContext()).load(new File(strI3)).centerCrop()).into(robotMessageHolder.avatar);
                    } else {
                        Glide.with(robotMessageHolder.avatar.getContext()).clear(robotMessageHolder.avatar);
                        robotMessageHolder.avatar.setImageResource(R.drawable.ic_avatar_robot);
                    }
                } else {
                    ((RequestBuilder) Glide.with(robotMessageHolder.avatar.getContext()).load(strH).centerCrop()).into(robotMessageHolder.avatar);
                }
                robotMessageHolder.avatar.setOnClickListener(new ChatMessageClickListener(this, chatMessage, 3));
            }
            // Only messages that carry a send state show the sender label. Status 0 means sending,
            // 2 means failed and tappable to resend, and any other value hides the label.
            if (chatMessage.isPending()) {
                int iM = chatMessage.getStatus();
                if (iM == 0) {
                    robotMessageHolder.sender.setText("发送中...");
                    robotMessageHolder.sender.setVisibility(View.VISIBLE);
                    // Clears a resend listener that a recycled holder may still carry from an
                    // earlier failed message.
                    robotMessageHolder.sender.setOnClickListener(null);
                } else if (iM != 2) {
                    robotMessageHolder.sender.setVisibility(View.GONE);
                } else {
                    robotMessageHolder.sender.setText("发送失败，重发");
                    robotMessageHolder.sender.setVisibility(View.VISIBLE);
                    robotMessageHolder.sender.setOnClickListener(new ChatMessageClickListener(this, chatMessage, 4));
                }
            } else {
                robotMessageHolder.sender.setVisibility(View.GONE);
            }
            // The timestamp goes through formatTime, so missing or malformed values leave the time
            // view blank rather than failing.
            robotMessageHolder.time.setText(formatTime(chatMessage.getSentAt()));
            bindExtras(robotMessageHolder.itemView, chatMessage, listD);
            return;
        }
        // A SingleTextHolder shows the raw content, without the link cleaning used for chat
        // bubbles.
        if (!(holder instanceof MediaMessageHolder)) {
            if (holder instanceof SingleTextHolder) {
                ((SingleTextHolder) holder).text.setText(chatMessage.getContent());
            }
            return;
        }
        MediaMessageHolder mediaMessageHolder = (MediaMessageHolder) holder;
        List listD2 = chatMessage.getAttachments();
        if (chatMessage.isText()) {
            // Image links in the text that are not already attachments are shown as image attachments
            String strE2 = chatMessage.getContent();
            // Collects image attachments derived from URLs in the text. It stays empty when the
            // content is empty or has no image URL.
            ArrayList arrayList = new ArrayList();
            if (strE2 != null && !strE2.isEmpty()) {
                ArrayList arrayList2 = collectAttachmentUrls(listD2);
                ArrayList arrayList3 = new ArrayList();
                if (!strE2.isEmpty()) {
                    Matcher matcher = URL_PATTERN.matcher(strE2);
                    while (matcher.find()) {
                        arrayList3.add(matcher.group());
                    }
                }
                Iterator it2 = arrayList3.iterator();
                urls:
                while (it2.hasNext()) {
                    String str2 = (String) it2.next();
                    Iterator it3 = arrayList2.iterator();
                    while (it3.hasNext()) {
                        // A URL that contains an existing attachment URL is skipped, so the same
                        // image is never listed twice.
                        if (str2.contains((String) it3.next())) {
                            continue urls;
                        }
                    }
                    int length = str2.length();
                    while (length > 0 && ".,;:".indexOf(str2.charAt(length - 1)) >= 0) {
                        length--;
                    }
                    String strSubstring = str2.substring(0, length);
                    // Only jpg, jpeg, png, gif, webp and bmp extensions, compared in lowercase,
                    // become image attachments; other links stay as text.
                    String fileExtension = getFileExtension(strSubstring);
                    if ("jpg".equals(fileExtension) || "jpeg".equals(fileExtension) || "png".equals(fileExtension) || "gif".equals(fileExtension) || "webp".equals(fileExtension) || "bmp".equals(fileExtension)) {
                        ChatAttachment chatAttachment2 = new ChatAttachment();
                        chatAttachment2.setType("image");
                        chatAttachment2.setUrl(strSubstring);
                        String strSubstring2 = "图片";
                        if (strSubstring != null) {
                            int iIndexOf2 = strSubstring.indexOf(63);
                            if (iIndexOf2 < 0) {
                                iIndexOf2 = strSubstring.indexOf(35);
                            }
                            String strSubstring3 = iIndexOf2 >= 0 ? strSubstring.substring(0, iIndexOf2) : strSubstring;
                            int iLastIndexOf = strSubstring3.lastIndexOf(47);
                            if (iLastIndexOf >= 0) {
                                strSubstring3 = strSubstring3.substring(iLastIndexOf + 1);
                            }
                            if (!strSubstring3.isEmpty()) {
                                // Percent-escaped names are URL-decoded, for example
                                // "cat%20one.png" becomes "cat one.png". A malformed escape makes
                                // decode throw, and the raw segment is kept instead.
                                if (strSubstring3.indexOf(37) >= 0) {
                                    try {
                                        strSubstring2 = URLDecoder.decode(strSubstring3, "UTF-8");
                                    } catch (Exception e) {
                                        strSubstring2 = strSubstring3;
                                    }
                                } else {
                                    strSubstring2 = strSubstring3;
                                }
                            }
                        }
                        chatAttachment2.setName(strSubstring2);
                        chatAttachment2.setExt(getFileExtension(strSubstring));
                        arrayList.add(chatAttachment2);
                    }
                }
            }
            // Builds a new list with the existing attachments first and the derived images after,
            // so the message's own attachment list is not changed.
            if (!arrayList.isEmpty()) {
                ArrayList arrayList4 = new ArrayList();
                if (listD2 != null) {
                    arrayList4.addAll(listD2);
                }
                arrayList4.addAll(arrayList);
                listD2 = arrayList4;
            }
        }
        if (chatMessage.isText()) {
            // Cleaning uses the merged list, so URLs just turned into image rows are also removed
            // from the displayed text; this depends on the derivation running first.
            String strA2 = cleanContent(chatMessage.getContent(), listD2);
            mediaMessageHolder.title.setText(strA2);
            mediaMessageHolder.title.setVisibility((strA2 == null || strA2.isEmpty()) ? 8 : 0);
            mediaMessageHolder.icon.setVisibility(View.GONE);
            mediaMessageHolder.thumbnail.setVisibility(View.GONE);
        } else if (chatMessage.isVideo()) {
            mediaMessageHolder.title.setVisibility(View.GONE);
            mediaMessageHolder.icon.setVisibility(View.VISIBLE);
            mediaMessageHolder.thumbnail.setVisibility(View.VISIBLE);
            Glide.with(mediaMessageHolder.icon.getContext()).clear(mediaMessageHolder.icon);
            mediaMessageHolder.icon.setImageDrawable(null);
            mediaMessageHolder.icon.setBackgroundColor(ColorResolver.getColor(mediaMessageHolder.icon.getContext(), R.color.thumbnail_placeholder));
            mediaMessageHolder.icon.setOnClickListener(new ChatMessageClickListener(this, chatMessage, 0));
        } else {
            mediaMessageHolder.title.setVisibility(View.GONE);
            mediaMessageHolder.icon.setVisibility(View.VISIBLE);
            mediaMessageHolder.thumbnail.setVisibility(View.GONE);
            String strH2 = chatMessage.getImageUrl();
            if (strH2 == null || strH2.isEmpty()) {
                Glide.with(mediaMessageHolder.icon.getContext()).clear(mediaMessageHolder.icon);
                mediaMessageHolder.icon.setImageResource(R.drawable.ic_avatar_robot);
            } else {
                ((RequestBuilder) Glide.with(mediaMessageHolder.icon.getContext()).load(strH2).centerCrop()).into(mediaMessageHolder.icon);
            }
            // Action code 1 marks a tap on an assistant image; the placeholder resource is shown
            // when there is no media URL.
            mediaMessageHolder.icon.setOnClickListener(new ChatMessageClickListener(this, chatMessage, 1));
        }
        mediaMessageHolder.subtitle.setText(formatTime(chatMessage.getSentAt()));
        bindExtras(mediaMessageHolder.itemView, chatMessage, listD2);
    }

    /**
     * Fills the optional order-note view and the optional attachment container under the given
     * row. Either view may be missing from a layout, and a null lookup just skips that part.
     */
    public final void bindExtras(View view, ChatMessage chatMessage, List list) {
        TextView textView = (TextView) view.findViewById(R.id.tv_order_note);
        if (textView != null) {
            OrderNote orderNoteJ = chatMessage.getOrderNote();
            String strE = orderNoteJ != null ? orderNoteJ.getDisplayText() : "";
            if (TextUtils.isEmpty(strE)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(strE);
                textView.setVisibility(View.VISIBLE);
            }
        }
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_order_items);
        if (linearLayout != null) {
            // Old attachment rows are removed first because the holder is reused; without this,
            // rows from earlier messages would pile up.
            linearLayout.removeAllViews();
            if (list == null || list.isEmpty()) {
                linearLayout.setVisibility(View.GONE);
                return;
            }
            linearLayout.setVisibility(View.VISIBLE);
            LayoutInflater layoutInflaterFrom = LayoutInflater.from(linearLayout.getContext());
            for (ChatAttachment chatAttachment : (List<ChatAttachment>) list) {
                View viewInflate = layoutInflaterFrom.inflate(R.layout.item_chat_order_product, (ViewGroup) linearLayout, false);
                ImageView imageView = (ImageView) viewInflate.findViewById(R.id.iv_product);
                ImageView imageView2 = (ImageView) viewInflate.findViewById(R.id.iv_product_badge);
                ImageView imageView3 = (ImageView) viewInflate.findViewById(R.id.iv_product_tag);
                TextView textView2 = (TextView) viewInflate.findViewById(R.id.tv_product_title);
                TextView textView3 = (TextView) viewInflate.findViewById(R.id.tv_product_desc);
                // An empty name shows "附件" as a generic label.
                textView2.setText(TextUtils.isEmpty(chatAttachment.getName()) ? "附件" : chatAttachment.getName());
                // Image attachments show a Glide-loaded preview with the same resource as
                // placeholder and error image. All other types show the file icon instead,
                // labelled "使用说明书" for manuals and "点击查看" otherwise.
                if ("image".equalsIgnoreCase(chatAttachment.getType())) {
                    imageView2.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    textView3.setText("点击查看");
                    String strE2 = chatAttachment.extractUrl();
                    if (strE2 == null || strE2.isEmpty()) {
                        imageView.setImageResource(R.drawable.ic_product_thumb_placeholder);
                    } else {
                        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(viewInflate.getContext()).load(strE2).placeholder(R.drawable.ic_product_thumb_placeholder)).error(R.drawable.ic_product_thumb_placeholder)).centerCrop()).into(imageView);
                    }
                } else {
                    imageView2.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    textView3.setText(chatAttachment.hasManualUrl() ? "使用说明书" : "点击查看");
                }
                imageView3.setVisibility(View.VISIBLE);
                // Each row gets its own listener bound to this message and this attachment.
                viewInflate.setOnClickListener(new ActionClickListener(this, chatMessage, chatAttachment));
                linearLayout.addView(viewInflate);
            }
        }
    }
}
