package com.pelverex.ai;

public class FileApi {
}
