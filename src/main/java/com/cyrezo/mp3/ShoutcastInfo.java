package com.cyrezo.mp3;

/**
 * The status a Shoutcast server reports for its stream on /7.html.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while a source feeds the stream, else 0. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** kbit/s */
    int bitrate;
    private String songTitle = "";

    /**
     * The "no info" value; it is the one instance, so callers compare with ==.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page: "current listeners,status,peak,max,unique listeners,bitrate,song"
     * inside HTML tags; the song may itself hold commas. Null when the page is not such a line.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
