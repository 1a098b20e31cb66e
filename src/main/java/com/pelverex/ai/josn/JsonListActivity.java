/*
 * 记录页：相册页底部导航“记录”入口打开的页面。
 */
package com.pelverex.ai.josn;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Declares no members, so it runs with only what AppCompatActivity itself provides.
 */
public class JsonListActivity extends AppCompatActivity {
}
