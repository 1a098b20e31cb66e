/*
 * Shows a fixed two-entry conversation list. onCreate adds an assistant entry and a friends entry
 * to conversationList. It binds the list to the RecyclerView through MultiTypeAdapter mode 1 with
 * a vertical LinearLayoutManager and gives the add button NavigationClickListener mode 3. Nothing
 * in this class adds to or reloads the list.
 */
package com.pelverex.ai;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ConversationListActivity extends AppCompatActivity {
    public static final int DEFAULT_INDEX;
    public final ArrayList conversationList = new ArrayList();

    static {
        DEFAULT_INDEX = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_conversation_list);
        this.conversationList.add(new ConversationItem("智能助手", "我是你的AI伙伴，来聊两句吧", true, 3, "刚刚"));
        this.conversationList.add(new ConversationItem("我的好友", "查看好友 · 添加 / 通话 / 翻译", false, 1, "昨天"));
        findViewById(R.id.btn_add_conv).setOnClickListener(new NavigationClickListener(this, 3));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_conversations);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MultiTypeAdapter(this, this.conversationList, 1));
    }
}
