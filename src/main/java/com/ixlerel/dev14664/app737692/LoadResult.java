package com.ixlerel.dev14664.app737692;

/**
 * A live stream's status as its server reports it: online (status not 0), listener figures,
 * bitrate and the song playing.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one result that stands for none. */
    public static LoadResult empty() {
        return EMPTY;
    }

    /** "" when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a stream server's status line: current listeners, status, peak, maximum, unique
     * listeners, bitrate, song title, separated by commas (the song title may hold commas).
     */
    static LoadResult parse(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a stream status line: " + line);
        }
        LoadResult result = new LoadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }
}
