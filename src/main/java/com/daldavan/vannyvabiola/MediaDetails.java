/*
 * Immutable pair of the two values Fetcher reads from a HEAD response; contentType is null when
 * the server sends no Content-Type.
 */
package com.daldavan.vannyvabiola;

/**
 * What the server tells of a track's file: its content type and length in bytes (-1 when unknown).
 */
public class MediaDetails {
    public final String contentType;
    public final long contentLength;

    public MediaDetails(String contentType, long contentLength) {
        this.contentType = contentType;
        this.contentLength = contentLength;
    }
}
