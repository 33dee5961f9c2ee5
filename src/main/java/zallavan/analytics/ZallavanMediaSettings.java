package zallavan.analytics;

/**
 * Represents the media settings used to create a media item.
 *
 * The <B>name</B> of the media.
 *
 * The duration of the media in ms.
 *
 * The Zallavan <B>playerName</B> and <B>playerID</B> identify the player.
 *
 * The <B>type</B> specifies the kind of media this item represents.
 *
 * The media <B>category</B> or label to optionally categorize the media.
 *
 * The <B>format</B> describes the type of media like mpeg4, Divx, avi and others.
 * Use an empty string if unknown.
 *
 */
public class ZallavanMediaSettings {
    private String name;
    private long duration;
    private String playerName;
    private String playerID;
    private String category;
    private MediaType type;
    private String format;

    /**
     * Media types
     */
    public enum MediaType {
        VIDEO_ON_DEMAND,
        VIDEO_LIVE,
        AUDIO_ON_DEMAND,
        AUDIO_LIVE,
        AD
    }


    /**
     * Constructor.
     *
     * @param name - an identifier of the viewable media
     * @param duration - the duration of the video in milliseconds
     * @param playerName - the player name
     * @param playerID - the player id
     * @param category - the category of the video
     * @param type - the type of the media
     * @param format - the format of the video
     */
    public ZallavanMediaSettings(String name, long duration, String playerName, String playerID, String category, MediaType type, String format) {
        this.name = name != null ? name : "";
        this.duration = duration;
        this.playerName = playerName != null ? playerName :"";
        this.playerID = playerID != null ? playerID : "";
        this.category = category != null ? category : "";
        this.type = type != null ? type : MediaType.VIDEO_ON_DEMAND;
        this.format = format != null ? format : "";
    }

    /**
     * The constructor will create default values settings.
     */
    public ZallavanMediaSettings() { }


    /**
     * Getter for <b>name</b>. The name of the viewable media.
     *
     * @return - name or empty String if unknown
     */
    public String getName() {
        return name != null ? name : "";
    }


    /**
     * Set the viewable media name.
     *
     * @param name - an identifier of the viewable media
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Getter for <b>duration</b>. The duration in milliseconds of the browsable media.
     *
     * @return long value
     */
    public long getDuration() {
        return duration;
    }


    /**
     * Set the viewable media duration.
     *
     * @param duration - the duration of the video in milliseconds
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }


    /**
     * Get the player name.
     *
     * @return the player name
     */
    public String getPlayerName() {
        return playerName != null ? playerName : "";
    }


    /**
     * Set the player name.
     *
     * @param playerName - the player name
     */
    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }


    /**
     * Get the player id.
     *
     * @return the player id
     */
    public String getPlayerID() {
        return playerID != null ? playerID : "";
    }


    /**
     * Set the player id.
     *
     * @param playerID - the player id
     */
    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }


    /**
     * Get the media type.
     *
     * @return the media type
     */
    public MediaType getType() {
        return type != null ? type : MediaType.VIDEO_ON_DEMAND;
    }


    /**
     * Set the video type.
     *
     * @param type - the type of the media
     */
    public void setType(MediaType type) {
        this.type = type;
    }


    /**
     * Get the video category.
     *
     * @return the video category
     */
    public String getCategory() {
        return category != null ? category : "";
    }


    /**
     * Set the video category.
     *
     * @param category - the category of the video
     */
    public void setCategory(String category) {
        this.category = category;
    }


    /**
     * Get the video format.
     *
     * @return the video format
     */
    public String getFormat() {
        return format != null ? format : "";
    }


    /**
     * Set the video format.
     *
     * @param format - the format of the video
     */
    public void setFormat(String format) {
        this.format = format;
    }
}
