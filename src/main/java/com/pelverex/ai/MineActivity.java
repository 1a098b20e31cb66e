package com.pelverex.ai;

public class MineActivity extends androidx.appcompat.app.AppCompatActivity {
}
