/*
 * Sets up the create-robot form. It binds the name, description and counter views and gives the
 * back, confirm and photo buttons RobotCreateClickListener codes 0, 1 and 2.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * 创建机器人页
 */
public class RobotCreateActivity extends AppCompatActivity {
    public static final int TYPE_ID = 0;

    public EditText nameInput;
    public EditText descriptionInput;
    public TextView counterText;
    /**
     * Starts empty, and this class never fills it itself.
     */
    public final ArrayList tagList = new ArrayList();
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_create);
        
        nameInput = findViewById(R.id.input_name);
        descriptionInput = findViewById(R.id.input_description);
        counterText = findViewById(R.id.text_desc_counter);
        
        findViewById(R.id.btn_back).setOnClickListener(new RobotCreateClickListener(this, 0));
        
        findViewById(R.id.btn_confirm_create).setOnClickListener(new RobotCreateClickListener(this, 2));
        
        findViewById(R.id.btn_photo).setOnClickListener(new RobotCreateClickListener(this, 1));
    }
}
