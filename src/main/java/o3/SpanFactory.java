/*
 * Span factory of the markdown renderer: getSpans gives the span to set over a node's text, from
 * the render configuration and the properties of the render in progress.
 */
package o3;

import config.RenderConfiguration;
import render.RenderProps;

public interface SpanFactory {

    Object getSpans(RenderConfiguration configuration, RenderProps props);
}
