/*
 * Backs a ListView of online users, where each item is a Map carrying userId, deviceToken and an
 * online flag. getView reuses a row's views through a UserItemHolder kept in the view tag, writes
 * the user id and online/offline text, and tints the status dot. The action button gets a new
 * SaveClickListener bound to this adapter plus the row's userId and deviceToken, so a recycled
 * row acts on its current user. The list is held by reference, so the owner can change it and then
 * refresh the adapter.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.SaveClickListener;
import com.pelverex.ai.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 在线用户列表 Adapter。
 *
 * 复用 {@code item_online_user} 行布局，bind 时把：
 *   - userId 显示在主标题；
 *   - 在线/离线状态写到 statusText，并切换状态圆点的颜色；
 *   - 操作按钮点击后处理该用户的 userId 与 deviceToken。
 */
public final class OnlineUserAdapter extends BaseAdapter {
    public final Context context;
    public final LayoutInflater inflater;
    public final DispatchingCallback listener;
    /**
     * Raw list whose elements are cast to Map<String, Object> in getView; anything else fails
     * there.
     */
    public ArrayList items;

    public OnlineUserAdapter(Context context, ArrayList items, DispatchingCallback listener) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Rows have no stable identity; the id is just the position.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        UserItemHolder holder;
        // Inflates and looks up the row's views only for a new row; a recycled row gets its holder
        // back from the tag set here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_online_user, parent, false);
            holder = new UserItemHolder();
            holder.userId = convertView.findViewById(R.id.onlineUserIdText);
            holder.statusText = convertView.findViewById(R.id.onlineUserStatusText);
            holder.statusIndicator = convertView.findViewById(R.id.onlineUserStatusIndicator);
            holder.actionButton = convertView.findViewById(R.id.onlineUserActionButton);
            convertView.setTag(holder);
        } else {
            holder = (UserItemHolder) convertView.getTag();
        }

        Map<String, Object> user = (Map<String, Object>) items.get(position);
        String externalUserId = (String) user.get("userId");
        String deviceToken = (String) user.get("deviceToken");
        // Each map must hold a Boolean under "online"; a missing entry throws when unboxed.
        boolean isOnline = (Boolean) user.get("online");
        String connectedAt = (String) user.get("connectTime");
        String lastActiveAt = (String) user.get("lastActiveTime");

        holder.userId.setText(externalUserId);

        holder.statusText.setText(isOnline ? "在线" : "离线");
        // Online rows tint the dot with ip_verify_ok and offline rows with ip_verify_bad, through
        // the background tint so the dot's shape is kept.
        int dotColorRes = isOnline ? R.color.ip_verify_ok : R.color.ip_verify_bad;
        int dotColor = context.getColor(dotColorRes);
        holder.statusIndicator.setBackgroundTintList(ColorStateList.valueOf(dotColor));

        // A new listener on each bind, so the button always carries this row's userId and
        // deviceToken.
        holder.actionButton.setOnClickListener(new SaveClickListener(17, this, externalUserId, deviceToken));
        return convertView;
    }
}
