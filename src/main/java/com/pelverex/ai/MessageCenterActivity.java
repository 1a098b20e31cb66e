package com.pelverex.ai;

public class MessageCenterActivity extends androidx.appcompat.app.AppCompatActivity {
}
