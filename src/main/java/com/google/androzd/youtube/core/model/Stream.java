/*
 * An immutable pair of media URI and quality, with a builder that starts from an existing stream
 * so that a copy can get a new URI while keeping its quality.
 */
package com.google.androzd.youtube.core.model;

import android.net.Uri;

/**
 * A playable media URI and its quality.
 */
public final class Stream {

    public enum Quality {
        UNKNOWN, LOW, HIGH
    }

    public final Uri uri;
    public final Quality quality;

    public Stream(Uri uri, Quality quality) {
        this.uri = uri;
        this.quality = quality;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "Stream[" + uri + ", " + quality + "]";
    }

    /**
     * Copies a stream with some fields changed.
     */
    public static final class Builder implements ModelBuilder<Stream> {
        private Uri uri;
        private Quality quality;

        /**
         * Only buildUpon can create a builder, and the builder has no setter for quality, so
         * quality is always carried over from the source stream.
         */
        private Builder(Stream stream) {
            this.uri = stream.uri;
            this.quality = stream.quality;
        }

        public Builder uri(Uri uri) {
            this.uri = uri;
            return this;
        }

        @Override
        public Stream build() {
            return new Stream(uri, quality);
        }
    }
}
