package com.kangyun.camera.ui.activity;

public class KangYunUI extends androidx.appcompat.app.AppCompatActivity {
}
