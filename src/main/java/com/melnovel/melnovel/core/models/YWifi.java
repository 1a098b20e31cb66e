package com.melnovel.melnovel.core.models;

public class YWifi {
}
