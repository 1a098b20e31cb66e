/*
 * Markdown renderer plugin of the simultaneous summary screen: once the rendered text is set, the
 * TextView gets a link movement method so the summary's links can be tapped.
 */
package listener;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import render.RenderPlugin;

public final class MessageListener implements RenderPlugin {

    @Override
    public void afterSetText(TextView view) {
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
