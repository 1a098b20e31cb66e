/*
 * Forwards item clicks from the instruction list adapter to
 * InstructionListActivity.onItemClick; the stored activity must be an InstructionListActivity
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
    public void onItemSelected(InstructionListActivity.InstructionItem item) {
        ((InstructionListActivity) this.activity).onItemClick(item);
    }
}
