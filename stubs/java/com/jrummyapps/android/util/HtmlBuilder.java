// Stand-in for JRummy Apps' HtmlBuilder (com.jrummyapps.android.util): builds the markup its callers
// hand to Html.fromHtml, e.g. <font color="#FFFFFF">text</font><b> </b><b><font ...>text</font>.
package com.jrummyapps.android.util;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    /** Starts a font element, written when it is closed. */
    public Font font() {
        return new Font(this);
    }

    /** Opens a bold element. */
    public HtmlBuilder b() {
        html.append("<b>");
        return this;
    }

    /** Appends text in a bold element. */
    public HtmlBuilder b(String text) {
        html.append("<b>").append(text).append("</b>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public static class Font {

        private final HtmlBuilder builder;
        private String color;
        private final StringBuilder text = new StringBuilder();

        private Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            this.text.append(text);
            return this;
        }

        public HtmlBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(" color=\"").append(color).append('"');
            }
            builder.html.append('>').append(text).append("</font>");
            return builder;
        }
    }
}
