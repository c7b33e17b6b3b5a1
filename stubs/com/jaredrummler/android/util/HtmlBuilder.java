// Stand-in for the html-builder library (com.jaredrummler:html-builder, not served by any
// registry): builds an HTML string for Html.fromHtml with <font color> runs and plain text,
// as WeatherNewsDialog uses it.
package com.jaredrummler.android.util;

import android.text.TextUtils;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    /** Starts a &lt;font&gt; run; it is written when {@link Font#close()} is called. */
    public Font font() {
        return new Font(this);
    }

    /** Appends raw text or markup. */
    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    /**
     * Closes the last open tag. Tags are opened here only through {@link #font()}, whose run
     * {@link Font#close()} writes whole, so no tag is open at this level and nothing is written.
     */
    public HtmlBuilder close() {
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public static class Font {
        private final HtmlBuilder builder;
        private final StringBuilder content = new StringBuilder();
        private String color;

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            content.append(TextUtils.htmlEncode(text == null ? "" : text));
            return this;
        }

        public HtmlBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(" color=\"").append(color).append('"');
            }
            builder.html.append('>').append(content).append("</font>");
            return builder;
        }
    }
}
