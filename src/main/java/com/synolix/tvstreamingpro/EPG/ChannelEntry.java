/*
 * Holds a channel's name, icon URL and stream id, set either through the three setters or directly
 * through the public fields.
 */
package com.synolix.tvstreamingpro.EPG;

/* EPG channel entry */
public class ChannelEntry {

    public String name, iconUrl, streamId;

    public void setName(String mName) {
        name = mName;
    }



    public void setIconUrl(String mIconUrl) {
        iconUrl = mIconUrl;
    }

    public void setStreamId(String mStreamId) {
        streamId = mStreamId;
    }
}
