package com.melnovel.melnovel.core.tools;

public class CoreConfig {
}
