package com.obdadex.app;

/** PLACEHOLDER, to be replaced. */
final class ShortEpg {
    interface Callback {
        void onProgram(String title);
    }
    void lookup(String streamUrl, Callback callback) {}
}
