/*
 * Stand-in for LibVLC's org.videolan.libvlc.LibVLC (the instance of LibVLC's native core, which can't
 * load on the JVM), on the test class path only: it keeps the HTTP user agent that its MediaPlayer sends.
 */
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {
    private final Context context;
    private boolean released;
    String userAgent;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    @Override
    public Context getAppContext() {
        return context;
    }

    @Override
    public boolean retain() {
        return !released;
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public ILibVLC getLibVLC() {
        return this;
    }
}
