/*
 * Forwards item clicks from the instruction list adapter to
 * InstructionListActivity.handleItemClick; the stored activity must be an InstructionListActivity
 * or the cast throws.
 */
package com.pelverex.ai;

import androidx.appcompat.app.AppCompatActivity;

public final class InstructionItemClickListener implements InstructionListActivity.InstructionAdapter.OnItemClickListener {
    public final AppCompatActivity activity;

    public InstructionItemClickListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(InstructionListActivity.InstructionItem item) {
        InstructionListActivity.handleItemClick((InstructionListActivity) this.activity, item);
    }
}
