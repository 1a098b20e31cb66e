package com.pelverex.ai;

public class DialogDismissListener3 {
}
