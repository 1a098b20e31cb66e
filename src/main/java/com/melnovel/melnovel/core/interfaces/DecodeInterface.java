package com.melnovel.melnovel.core.interfaces;

public interface DecodeInterface {
}
