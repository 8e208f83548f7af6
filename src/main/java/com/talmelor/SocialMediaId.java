/*
 * Holds the stream URL, website address and profile identifiers as constants; MainActivity builds
 * intents and the Player's data source from them.
 */
package com.talmelor;

public class SocialMediaId {

    public static final String YOUTUBE = "https://www.youtube.com/user/sampleuser";
    public static final String TWITTER_ID = "sampleradio";
    public static final String FACEBOOK_ID = "100000000000000";
    public static final String INSTAGRAM_ID = "sampleradio";
    public static final String WEBSITE = "http://radio.example/";
    public static final String STREAM_URL = "http://stream.radio.example:8043/stream";

    private static final SocialMediaId ourInstance = new SocialMediaId();

    public static SocialMediaId getInstance() {
        return ourInstance;
    }

    private SocialMediaId() {
    }
}
