package com.ixlerel.dev14664.app737692;

import android.net.Uri;

import java.io.IOException;

/**
 * Reads a live stream's status from its server's status page (/7.html beside the stream). On
 * failure the callback hears the stream's URL with a code (-1: no page, -3: not a status page).
 */
public class LiveMetadataTask extends AudioMetadataTask<String> {
    public static final int ERROR_NO_PAGE = -1;
    public static final int ERROR_BAD_PAGE = -3;

    /** Hears a stream's status, or why it could not be read. */
    public interface DownloadCallback {
        void onLoaded(LoadResult result);

        void onError(String url, int code);
    }

    private final DownloadCallback callback;
    private String url;
    private int error;

    public LiveMetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(url);
        try {
            HtmlPage page = HtmlPage.fetch(stream.buildUpon().path("/7.html").clearQuery().build().toString());
            return LoadResult.parse(page.getBodyText());
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
        } catch (IllegalArgumentException e) {
            error = ERROR_BAD_PAGE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != 0) {
            callback.onError(url, error);
        } else {
            callback.onLoaded((LoadResult) result);
        }
    }
}
