package com.ixlerel.dev14664.app737692;

/** A track's tags; a missing tag is "". */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
