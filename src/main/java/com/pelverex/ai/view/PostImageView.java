package com.pelverex.ai.view;

public class PostImageView {
}
