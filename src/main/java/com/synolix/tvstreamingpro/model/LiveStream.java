/*
 * An immutable value that AccountStore.readLiveStreams builds from one row of the live streams or
 * favourites table, with every field kept as the stored text. The constructor's parameter order is
 * the order of AccountStore.LIVE_COLUMNS, which readLiveStreams relies on when it passes cursor
 * columns by index, and addFavorite takes the same twelve values in the same order.
 */
package com.synolix.tvstreamingpro.model;

/* A live channel (or favourite) with the fields of a get_live_streams entry. */
public class LiveStream {

    private final String num, name, streamType, streamId, streamIcon, epgChannelId, added,
            categoryId, customSid, tvArchive, directSource, tvArchiveDuration;

    public LiveStream(String num, String name, String streamType, String streamId, String streamIcon,
                      String epgChannelId, String added, String categoryId, String customSid,
                      String tvArchive, String directSource, String tvArchiveDuration) {
        this.num = num;
        this.name = name;
        this.streamType = streamType;
        // streamId is the primary key of both tables, so two LiveStreams read from one table never
        // share it.
        this.streamId = streamId;
        this.streamIcon = streamIcon;
        this.epgChannelId = epgChannelId;
        this.added = added;
        this.categoryId = categoryId;
        this.customSid = customSid;
        this.tvArchive = tvArchive;
        this.directSource = directSource;
        this.tvArchiveDuration = tvArchiveDuration;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getAdded() {
        return added;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCustomSid() {
        return customSid;
    }

    public String getTvArchive() {
        return tvArchive;
    }

    public String getDirectSource() {
        return directSource;
    }

    public String getTvArchiveDuration() {
        return tvArchiveDuration;
    }
}
