/*
 * Builds a markdown renderer (DeviceConnectHandler type 4) for a context: the plugins added to
 * plugins register their node handlers, and the parser gets the default block kinds and the
 * emphasis delimiters '*', '_' and '~'. The renderer sets spannable text and falls back to the raw
 * input when rendering gives no text.
 */
package builder;

import android.content.Context;
import android.widget.TextView;

import com.pelverex.ai.RenderSetup;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.NodeHandlerMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.MarkdownParts;
import config.RenderConfiguration;
import inlines.InlineFactory;
import parser.LineParser;
import render.RenderPlugin;

public final class MarkdownBuilder {
    public final Context context;
    public final List plugins = new ArrayList();

    public MarkdownBuilder(Context context) {
        this.context = context;
    }

    public final DeviceConnectHandler build() {
        if (plugins.isEmpty()) {
            throw new IllegalStateException("No plugins were added to this builder");
        }
        RenderConfiguration configuration = new RenderConfiguration(context);
        NodeHandlerMap handlerMap = new NodeHandlerMap();
        for (Object plugin : plugins) {
            ((RenderPlugin) plugin).configureHandlers(handlerMap, configuration);
        }
        MarkdownParts parser = new MarkdownParts(new ArrayList(LineParser.DEFAULTS),
                new ArrayList(Arrays.asList('*', '_', '~')), new InlineFactory(), new ArrayList());
        RenderSetup setup = new RenderSetup(handlerMap, configuration);
        return new DeviceConnectHandler(TextView.BufferType.SPANNABLE, parser, setup,
                new ArrayList(plugins), true);
    }
}
