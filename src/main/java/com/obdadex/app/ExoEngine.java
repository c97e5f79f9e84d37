package com.obdadex.app;

import android.content.Context;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/** PLACEHOLDER, to be replaced. */
final class ExoEngine implements PlaybackEngine {
    ExoEngine(Context context, String audioLang, String textLang, boolean arabic, boolean live) {
    }
    public void load(String url, long startMs) {}
    public boolean isPlaying() { return false; }
    public void setPlaying(boolean playing) {}
    public long position() { return 0; }
    public long duration() { return 0; }
    public void seekTo(long positionMs) {}
    public void stop() {}
    public void release() {}
    public View view() { return null; }
    public void setAspect(int aspect) {}
    public void setListener(Listener listener) {}
    public List<Track> tracks(int type) { return new ArrayList<>(); }
    public void selectTrack(int type, String id) {}
    public int[] videoSize() { return new int[2]; }
}
