package com.obdadex.app;

import android.app.Activity;

/** PLACEHOLDER, to be replaced. */
public final class MainActivity extends Activity {
}
