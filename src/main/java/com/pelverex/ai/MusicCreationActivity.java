package com.pelverex.ai;

public class MusicCreationActivity extends androidx.appcompat.app.AppCompatActivity {
}
