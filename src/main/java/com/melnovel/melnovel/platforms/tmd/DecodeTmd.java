package com.melnovel.melnovel.platforms.tmd;

public class DecodeTmd {
}
