/*
 * Describes one payload as a URL, a byte offset, a size and a list of property strings, and it is
 * serializable. newBuilder returns an empty Builder whose setters each return the same Builder so
 * calls can be chained. build copies the Builder's current values into a new PayloadSpec, and any
 * field never set stays null or 0.
 */
package com.android.update.utils;

import java.io.Serializable;
import java.util.List;

/**
 * This class defines the structure of a payload.
 */
public class PayloadSpec implements Serializable {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 41043L;

    private String mUrl;
    private long mOffset;
    private long mSize;
    private List<String> mProperties;

    public static Builder newBuilder() {
        return new Builder();
    }

    public PayloadSpec(Builder builder) {
        mUrl = builder.mUrl;
        mOffset = builder.mOffset;
        mSize = builder.mSize;
        // The list is assigned by reference, so later changes to the list given to the Builder
        // show through getProperties.
        mProperties = builder.mProperties;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getSize() {
        return mSize;
    }

    public List<String> getProperties() {
        return mProperties;
    }


    /**
     * A builder class to build a {@link PayloadSpec} object.
     */
    public static class Builder {
        private String mUrl;
        private long mOffset;
        private long mSize;
        private List<String> mProperties;

        public Builder() {
        }

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder offset(long offset) {
            mOffset = offset;
            return this;
        }

        public Builder size(long size) {
            mSize = size;
            return this;
        }

        public Builder properties(List<String> properties) {
            mProperties = properties;
            return this;
        }

        /**
         * A Builder can be reused: each call takes the current scalar values, but every result
         * built from it shares the same properties list.
         */
        public PayloadSpec build() {
            return new PayloadSpec(this);
        }
    }
}
