package com.pelverex.ai.view;

public interface DismissableDialog {
}
