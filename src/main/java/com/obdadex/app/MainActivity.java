/*
 * Reads a JSON catalog from the launch intent's data URL, shows it as focusable rows beside a
 * preview box, and hosts the full-screen and preview PlayerLayer. Reading runs on a plain thread
 * and fills the catalog lists, and only then does showCatalog run on the UI thread. Focus on a
 * channel row previews it inside the box, and a click opens the layer full screen. The layer calls
 * back through the Host methods. On exit from a movie or series, resume positions and the last
 * episode go into the "resume" preferences, which openVod reads on the next open.
 */
package com.obdadex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The start: reads the catalog named by the launch intent's data, lists it on
 * the home screen beside a preview box, and hosts the PlayerLayer.
 */
public final class MainActivity extends Activity implements PlayerLayer.Host {

    /**
     * Fill of a focused row.
     */
    private static final int BRAND = 0xff21c7b7;
    /**
     * Colour of headers and of the status line.
     */
    private static final int MUTED = 0xffa9c4c8;

    /**
     * Launch extras fill these before any player opens; every preview and full open passes them
     * on.
     */
    private final PlayerLayer.Options options = new PlayerLayer.Options();
    /**
     * Lies beneath the home layout, so the box must stay see-through for the preview to show.
     */
    PlayerLayer layer;
    /** Rows by "category/channel id", movie id or series id. */
    final Map<String, TextView> rows = new HashMap<>();
    /** The home screen's line: what went wrong with the catalog. */
    TextView status;
    /** The preview box's line: loading or error. */
    TextView state;

    /**
     * Keys are "pos:<item id>" for a resume position and "last:<series id>" for the episode a
     * series resumes at.
     */
    private SharedPreferences saved;
    private LinearLayout list;
    private FrameLayout box;

    // The catalog, filled off the main thread before it is shown.
    private final List<PlayerLayer.Category> categories = new ArrayList<>();
    private final Map<String, List<PlayerLayer.Item>> channels = new HashMap<>();
    private final List<PlayerLayer.Item> movies = new ArrayList<>();
    private final List<PlayerLayer.Category> series = new ArrayList<>();
    private final Map<String, List<PlayerLayer.Item>> episodes = new HashMap<>();

    // What the player has open.
    private boolean liveOpen;
    /**
     * Null while a movie or a live channel is open.
     */
    private String seriesOpen;
    /**
     * The list handed to the layer, so visited indexes from takeVisited map back to item ids.
     */
    private List<PlayerLayer.Item> opened;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Intent intent = getIntent();
        // Each extra is read only when present, so the Options defaults stay otherwise.
        if (intent.hasExtra("engine")) options.engine = intent.getStringExtra("engine");
        if (intent.hasExtra("audioLang")) options.audioLang = intent.getStringExtra("audioLang");
        if (intent.hasExtra("textLang")) options.textLang = intent.getStringExtra("textLang");
        options.arabic = intent.getBooleanExtra("arabic", options.arabic);
        saved = getSharedPreferences("resume", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff082f3a);
        // The layer lies beneath the home screen; full mode lifts it above everything.
        layer = new PlayerLayer(this, this);
        // Beneath the home screen, seen through the box; full mode lifts itself above all.
        root.addView(layer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout home = new LinearLayout(this);
        home.setLayoutDirection(options.arabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        home.setPadding(dp(32), dp(24), dp(32), dp(24));
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // The catalog's status line sits first in the list, above any rows.
        status = text(18, MUTED);
        list.addView(status);
        scroll.addView(list);
        home.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 3f));

        box = new FrameLayout(this);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(dp(1), 0x55ffffff);
        // Only a stroke is drawn, so the layer beneath shows through the box.
        box.setBackground(frame);
        state = text(16, Color.WHITE);
        state.setGravity(Gravity.CENTER);
        box.addView(state, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(0, dp(216), 2f);
        boxLp.setMarginStart(dp(24));
        home.addView(box, boxLp);
        // Every layout change of the box moves the preview with it.
        box.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> layer.setPreviewRect(boxRect()));
        root.addView(home, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        if (intent.getData() == null) {
            status.setText(loc("لا يوجد رابط للفهرس.", "No catalog URL."));
            return;
        }
        String url = intent.getData().toString();
        // Network and file reads stay off the UI thread; any failure, including a malformed
        // catalog or a missing id, leaves the status line naming the URL.
        new Thread(() -> {
            try {
                read(url);
                runOnUiThread(this::showCatalog);
            } catch (Exception e) {
                runOnUiThread(() -> status.setText(
                    loc("تعذّرت قراءة الفهرس: ", "Can't read the catalog: ") + url));
            }
        }).start();
    }

    /** Reads the catalog JSON at [url] (http or file) into the lists. */
    private void read(String url) throws Exception {
        URL base = new URL(url);
        String text;
        try (InputStream in = base.openStream()) {
            // The "\A" delimiter makes the whole stream one token; an empty stream throws, which
            // the caller reports as unreadable.
            text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        JSONObject json = new JSONObject(text);
        JSONArray live = json.optJSONArray("live");
        for (int i = 0; live != null && i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            // A category without an id throws here and fails the whole catalog.
            categories.add(new PlayerLayer.Category(c.getString("id"), c.optString("name")));
            // Every category gets a list, possibly empty, so channels.get for a listed category is
            // never null.
            channels.put(c.getString("id"), items(c.optJSONArray("items"), base));
        }
        movies.addAll(items(json.optJSONArray("movies"), base));
        JSONArray shows = json.optJSONArray("series");
        for (int i = 0; shows != null && i < shows.length(); i++) {
            JSONObject s = shows.getJSONObject(i);
            series.add(new PlayerLayer.Category(s.getString("id"), s.optString("name")));
            episodes.put(s.getString("id"), items(s.optJSONArray("episodes"), base));
        }
    }

    private static List<PlayerLayer.Item> items(JSONArray array, URL base) throws Exception {
        List<PlayerLayer.Item> out = new ArrayList<>();
        // A missing array yields an empty list; missing fields read as "" or 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            PlayerLayer.Item item = new PlayerLayer.Item();
            item.id = o.optString("id");
            item.url = resolve(base, o.optString("url"));
            item.title = o.optString("title");
            item.subtitle = o.optString("subtitle");
            item.logo = resolve(base, o.optString("logo"));
            item.number = o.optString("number");
            item.group = o.optString("group");
            item.detail = o.optString("detail");
            item.season = o.optInt("season");
            item.episode = o.optInt("episode");
            JSONArray variants = o.optJSONArray("variants");
            for (int v = 0; variants != null && v < variants.length(); v++) {
                JSONObject variant = variants.getJSONObject(v);
                item.variants.add(new PlayerLayer.Variant(variant.optString("label"),
                    resolve(base, variant.optString("url")), variant.optInt("height")));
            }
            out.add(item);
        }
        return out;
    }

    private static String resolve(URL base, String url) throws MalformedURLException {
        return url.isEmpty() ? url : new URL(base, url).toString();
    }

    private void showCatalog() {
        for (PlayerLayer.Category c : categories) {
            header(c.name);
            List<PlayerLayer.Item> items = channels.get(c.id);
            for (int i = 0; i < items.size(); i++) {
                PlayerLayer.Item item = items.get(i);
                // The loop index is captured so the click opens the full player at this channel.
                int index = i;
                // Keys join category and channel id, so a channel listed in two categories gets
                // two rows.
                row(c.id + "/" + item.id, item.number.isEmpty() ? item.title : item.number + "  " + item.title,
                    item, v -> {
                        liveOpen = true;
                        layer.openFull(items, index, 0, true, null, categories, c.id, options);
                    });
            }
        }
        if (!movies.isEmpty()) header(loc("أفلام", "Movies"));
        for (PlayerLayer.Item movie : movies) {
            // Movie and series rows pass no channel, so focusing them stops the preview.
            row(movie.id, movie.title, null, v -> openVod(Collections.singletonList(movie), null));
        }
        if (!series.isEmpty()) header(loc("مسلسلات", "Series"));
        for (PlayerLayer.Category s : series) {
            row(s.id, s.name, null, v -> openVod(episodes.get(s.id), s.id));
        }
    }

    /** Opens a movie or a series where it was left: the last episode left unfinished. */
    private void openVod(List<PlayerLayer.Item> items, String seriesId) {
        // Movies have no "last" key, and without a saved episode the series starts at its first
        // item.
        String last = seriesId == null ? "" : saved.getString("last:" + seriesId, "");
        int start = 0;
        for (int i = 0; i < items.size(); i++) {
            // Each item's resume position is loaded before opening, 0 when none was saved.
            items.get(i).resumeMs = saved.getLong("pos:" + items.get(i).id, 0);
            if (items.get(i).id.equals(last)) start = i;
        }
        liveOpen = false;
        seriesOpen = seriesId;
        opened = items;
        layer.openFull(items, start, items.get(start).resumeMs, false, seriesId, null, null, options);
    }

    /** Focus on a channel previews it in the box; on any other row it stops. */
    private void focused(PlayerLayer.Item channel) {
        // A row without a channel stops the preview and clears the box's line.
        if (channel == null) {
            layer.stop();
            state.setText("");
            return;
        }
        onPreviewState("loading");
        layer.preview(channel, boxRect(), options);
    }

    /** The box in the layer's coordinates. */
    private Rect boxRect() {
        int[] b = new int[2];
        int[] l = new int[2];
        box.getLocationInWindow(b);
        layer.getLocationInWindow(l);
        Rect rect = new Rect(0, 0, box.getWidth(), box.getHeight());
        // Window coordinates are turned into the layer's own, e.g. box at (800, 100) and layer at
        // (0, 0) give a rect offset by (800, 100).
        rect.offset(b[0] - l[0], b[1] - l[1]);
        return rect;
    }

    @Override
    public void onPreviewState(String mode) {
        // Any mode other than "loading" or "error" clears the line.
        state.setText("loading".equals(mode) ? loc("جارٍ التحميل…", "Loading…")
            : "error".equals(mode) ? loc("تعذّر تشغيل القناة.", "This channel isn't playing.") : "");
    }

    @Override
    public void onExit(int channel, String channelId, String category,
        long positionMs, long durationMs, boolean finished) {
        // Live play saves nothing; focus goes back to the channel's row.
        if (liveOpen) {
            focus(category + "/" + channelId);
            return;
        }
        SharedPreferences.Editor edit = saved.edit();
        // Episodes passed on the way: {index, position, duration}; one played to its end is done.
        for (long[] v : layer.takeVisited()) {
            // An episode counts as done within one second of its end, e.g. 59 500 ms of 60 000 ms
            // removes its saved position.
            keep(edit, opened.get((int) v[0]).id, v[1], v[1] >= v[2] - 1000);
        }
        // The item open at exit goes last, so its position wins over a visit to the same item.
        keep(edit, channelId, positionMs, finished);
        if (seriesOpen == null) {
            focus(channelId);
        } else {
            // The series resumes at the episode left, or from the start once finished.
            edit.putString("last:" + seriesOpen, finished ? "" : channelId);
            focus(seriesOpen);
        }
        // All removals and puts above are written together here.
        edit.apply();
    }

    private static void keep(SharedPreferences.Editor edit, String id, long positionMs, boolean done) {
        if (done) edit.remove("pos:" + id);
        else edit.putLong("pos:" + id, positionMs);
    }

    @Override
    public void onCategory(String categoryId) {
        layer.setCategoryItems(categoryId, channels.get(categoryId));
    }

    @Override
    public void onBackPressed() {
        // In full mode Back goes to the layer; otherwise the activity handles it as usual.
        if (layer.mode() == PlayerLayer.MODE_FULL) layer.handleBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        layer.onHostPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        layer.onHostResume();
    }

    private void focus(String key) {
        // An unknown key moves no focus.
        if (rows.containsKey(key)) rows.get(key).requestFocus();
    }

    private void header(String label) {
        TextView view = text(15, MUTED);
        view.setText(label);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(8), dp(16), dp(8), dp(6));
        list.addView(view);
    }

    /**
     * A focusable row. The preview follows focus once it has settled, so focus
     * passing through on the player's exit starts nothing.
     */
    private void row(String key, String label, PlayerLayer.Item channel, View.OnClickListener click) {
        TextView row = text(18, Color.WHITE);
        row.setText(label);
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        row.setFocusable(true);
        row.setClickable(true);
        GradientDrawable lit = new GradientDrawable();
        lit.setColor(BRAND);
        lit.setCornerRadius(dp(10));
        StateListDrawable states = new StateListDrawable();
        // Only the focused state has a drawable, so unfocused rows show no fill.
        states.addState(new int[] {android.R.attr.state_focused}, lit);
        row.setBackground(states);
        row.setOnClickListener(click);
        row.setOnFocusChangeListener((v, has) -> {
            // Posting delays the check until focus has settled; a row that lost focus by then
            // starts no preview.
            if (has) v.post(() -> {
                if (v.hasFocus()) focused(channel);
            });
        });
        // A repeated key replaces the earlier row in the map, so focus() finds the latest one.
        rows.put(key, row);
        list.addView(row);
    }

    private TextView text(int sp, int color) {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return view;
    }

    private String loc(String ar, String en) {
        // Every shown string goes through here, picked by options.arabic.
        return options.arabic ? ar : en;
    }

    private int dp(int value) {
        // e.g. density 2.0 makes dp(24) 48 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
