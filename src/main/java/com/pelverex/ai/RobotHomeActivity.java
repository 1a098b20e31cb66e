/*
 * Hosts four panels in one layout, and showPanel keeps exactly one of them visible while recording
 * it in currentPanel. onCreate wires the header buttons and robot action views to
 * RobotHomeClickListener codes 0 through 6. onResume resets to the home panel unless the memory
 * panel was current, then requests the robot with DeviceEventDispatcher code 16 as callback.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.ChipGroup;
import com.pelverex.ai.service.RobotApi;

/**
 * Robot 首页
 */
public class RobotHomeActivity extends AppCompatActivity {
    public static final int defaultFlag = 0;
    public static final int TYPE_ID = 0;

    /**
     * Null until the first showPanel call, which happens on the first onResume.
     */
    public View currentPanel;
    public View chatPanel;
    public View memoryPanel;
    public View createPanel;
    public View homePanel;
    public TextView titleText;
    public ImageView avatarImage;
    public TextView nameText;
    public TextView actionText;
    public ChipGroup tagGroup;
    public View actionButton;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_home);
        
        findViewById(R.id.btn_back).setOnClickListener(new RobotHomeClickListener(this, 0));
        
        findViewById(R.id.btn_menu).setOnClickListener(new RobotHomeClickListener(this, 1));
        
        findViewById(R.id.btn_create_robot).setOnClickListener(new RobotHomeClickListener(this, 2));
        
        findViewById(R.id.btn_chat).setOnClickListener(new RobotHomeClickListener(this, 3));
        
        findViewById(R.id.btn_memory).setOnClickListener(new RobotHomeClickListener(this, 4));
        
        chatPanel = findViewById(R.id.panel_chat);
        memoryPanel = findViewById(R.id.panel_memory);
        createPanel = findViewById(R.id.panel_create);
        homePanel = findViewById(R.id.panel_home);
        titleText = findViewById(R.id.robot_home_title);
        avatarImage = findViewById(R.id.robot_home_avatar);
        nameText = findViewById(R.id.robot_home_name);
        actionText = findViewById(R.id.robot_home_action);
        tagGroup = findViewById(R.id.robot_home_tags);
        actionButton = findViewById(R.id.robot_home_action_btn);
        actionButton.setOnClickListener(new RobotHomeClickListener(this, 5));
        actionText.setOnClickListener(new RobotHomeClickListener(this, 6));
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        // Only the memory panel survives a resume. Chat, create and a null current panel all
        // return to home.
        if (currentPanel != memoryPanel) {
            showPanel(homePanel);
        }
        RobotApi.getRobot(this, new DeviceEventDispatcher(this, 16));
    }

    /**
     * Passing a view that is none of the four hides every panel but still records it as current.
     */
    public final void showPanel(View panel) {
        currentPanel = panel;
        chatPanel.setVisibility(panel == chatPanel ? View.VISIBLE : View.GONE);
        memoryPanel.setVisibility(panel == memoryPanel ? View.VISIBLE : View.GONE);
        createPanel.setVisibility(panel == createPanel ? View.VISIBLE : View.GONE);
        homePanel.setVisibility(panel == homePanel ? View.VISIBLE : View.GONE);
    }
}
