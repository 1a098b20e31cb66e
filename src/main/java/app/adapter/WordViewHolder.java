/*
 * Holds the word, phonetic and meaning text views of one vocabulary row, looked up once when the
 * holder is built, together with the PostDetailAdapter that created it.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;

public final class WordViewHolder extends RecyclerView.ViewHolder {
    public final PostDetailAdapter adapter;
    public final TextView wordText;
    public final TextView phoneticText;
    public final TextView meaningText;

    public WordViewHolder(PostDetailAdapter adapter0, View itemView) {
        super(itemView);
        adapter = adapter0;
        wordText = (TextView) itemView.findViewById(R.id.tv_word_text);
        phoneticText = (TextView) itemView.findViewById(R.id.tv_subtitle);
        meaningText = (TextView) itemView.findViewById(R.id.meaningText);
    }
}
