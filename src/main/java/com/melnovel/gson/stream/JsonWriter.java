package com.melnovel.gson.stream;

public class JsonWriter {
}
