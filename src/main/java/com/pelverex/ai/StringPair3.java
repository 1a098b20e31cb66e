package com.pelverex.ai;

public final class StringPair3
{
    public final String first;
    public final String second;

    public StringPair3(String raw, String normalized)
    {
        this.first = raw;
        this.second = normalized;
    }
}
