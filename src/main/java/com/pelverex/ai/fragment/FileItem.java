package com.pelverex.ai.fragment;

public class FileItem {
}
