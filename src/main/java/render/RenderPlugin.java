/*
 * Extends the markdown renderer: registers node handlers when a renderer is built, and is told
 * before and after the rendered text is set on a TextView.
 */
package render;

import android.text.Spanned;
import android.widget.TextView;

import com.pelverex.ai.service.NodeHandlerMap;

import config.RenderConfiguration;

public interface RenderPlugin {
    default void configureHandlers(NodeHandlerMap handlers, RenderConfiguration configuration) {}

    default void beforeSetText(TextView view, Spanned markdown) {}

    default void afterSetText(TextView view) {}
}
