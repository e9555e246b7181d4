package com.daldavan.vannyvabiola;

/**
 * SKELETON.
 */
public class Fetcher {
    public interface FetchListener {
        void onDetailsLoaded(MediaDetails mediaDetails);
        void onErrorCode(String errMsg, int errCode);
    }
}
