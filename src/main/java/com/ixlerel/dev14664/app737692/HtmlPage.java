package com.ixlerel.dev14664.app737692;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A page fetched from a stream's server, and the text of its body. */
public class HtmlPage {
    private static final int TIMEOUT_MILLIS = 10000;
    public final String html;

    HtmlPage(String html) {
        this.html = html;
    }

    /** Fetches the page; an HTTP status other than 200 throws. */
    public static HtmlPage fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Stream servers answer a browser with the status page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new HtmlPage(bytes.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The text between the body tags, or the whole page without them. */
    public String getBodyText() {
        String lower = html.toLowerCase();
        int open = lower.indexOf("<body");
        int start = open >= 0 ? lower.indexOf('>', open) + 1 : 0;
        int end = lower.indexOf("</body>", start);
        return html.substring(start, end >= 0 ? end : html.length()).trim();
    }
}
