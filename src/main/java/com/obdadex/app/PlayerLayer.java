/*
 * Wraps one PlaybackEngine, either ExoEngine or VlcEngine as Options choose, and moves it between
 * hidden, preview and full modes without rebuilding it when the engine key and URL still match.
 * The host drives it through preview, setPreviewRect, openFull, setCategoryItems, stop, handleBack
 * and the pause and resume hooks, and it hears back through Host. Keys go through dispatchKeyEvent
 * to liveKey or vodKey, and touches go through a GestureDetector; both end in shared helpers such
 * as seekBy, zap, loadIndex and openChannels. All state is changed on the main thread, and timers
 * and debounces are Runnables posted to one main-looper Handler. Learned intro ends and the aspect
 * choice live in the "player" SharedPreferences.
 */
package com.obdadex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The player: a full-screen playback layer over the catalog and a small
 * live preview that sits inside the home screen.
 *
 * One engine, one surface. Full mode stretches the surface edge to edge and
 * shows the overlay UI; preview mode shrinks the same surface into a rect and
 * hides the UI, so opening a previewed channel full-screen does not restart it.
 *
 * Full-mode controls: double-tap the right/left half to skip ±10s, a seek bar
 * with a button row beneath it, and channel surfing with ▲/▼ plus typed numbers.
 */
final class PlayerLayer extends FrameLayout {

    /** Hands stream state and exit facts back to whoever owns us. */
    interface Host {
        /** Preview state: "playing", "loading" or "error". */
        void onPreviewState(String mode);
        /** Called whenever full-screen playback is left. */
        void onExit(int channel, String channelId, String category,
            long positionMs, long durationMs, boolean finished);

        /** The channel panel needs [category]'s items. */
        void onCategory(String categoryId);
    }

    /**
     * Values of mode. Preview and full share the engine. Hidden is set by stop and by the
     * releasing path of exitFull, and both release the engine first.
     */
    static final int MODE_HIDDEN = 0;
    static final int MODE_PREVIEW = 1;
    static final int MODE_FULL = 2;

    /**
     * Playback settings. Engine "vlc" picks VlcEngine and any other value picks ExoEngine. Engine,
     * audioLang and textLang go into key(), so changing one rebuilds the engine. Arabic is not in
     * the key: changing it alone only relabels the UI and flips layout direction.
     */
    static final class Options {
        String engine = "exo";
        String audioLang = "";
        String textLang = "";
        boolean arabic = true;
    }

    /**
     * One rendition of an item's stream. The code treats later entries as lower quality: stepDown
     * moves to variant + 1, and choosing Auto restarts at index 0.
     */
    static final class Variant {
        final String label;
        final String url;
        final int height;

        Variant(String label, String url, int height) {
            this.label = label;
            this.url = url;
            this.height = height;
        }
    }

    /**
     * One playable entry, a channel or an episode. Its url is matched against its variants to find
     * the current variant, and number is compared as a string with typed digits. Season and
     * episode fill the episode browser. resumeMs becomes the start position when a VOD list moves
     * to this item and the caller passes 0.
     */
    static final class Item {
        String id = "";
        String url = "";
        String title = "";
        String subtitle = "";
        String logo = "";
        String number = "";
        String group = "";
        String detail = "";
        int season;
        int episode;
        long resumeMs;
        final List<Variant> variants = new ArrayList<>();
    }

    /**
     * A channel group in the live panel. The id is compared with playingCategory and shownCategory
     * and keys categoryCache; the name is only displayed.
     */
    static final class Category {
        final String id;
        final String name;

        Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Controls hide after 5 s and the info strip after 3 s. A D-pad press or double tap skips 10
     * s, and a typed channel number is committed after a 1.5 s pause.
     */
    private static final long CONTROLS_MS = 5000;
    private static final long INFO_MS = 3000;
    private static final long SEEK_STEP_MS = 10000;
    private static final long NUMBER_DELAY_MS = 1500;

    /** How close to the end the next-episode card appears. */
    private static final long NEXT_AT_REMAINING_MS = 30000;
    /**
     * Seconds on the next-episode card. countdownTick shows 10 at once, counts down each second
     * and calls playNext when it reaches 0, about ten seconds later.
     */
    private static final int NEXT_COUNTDOWN = 10;

    /** How far a skip jumps when no intro end is learned yet. */
    private static final long DEFAULT_INTRO_SKIP_MS = 85000;
    /** Without a learned end, the skip button only shows this early. */
    private static final long INTRO_WINDOW_MS = 180000;

    /**
     * Live auto-quality rules: three counted stalls within 60 s, or a single buffering that lasts
     * 10 s, moves to the next variant (see onStall).
     */
    private static final long STALL_WINDOW_MS = 60000;
    private static final long LONG_STALL_MS = 10000;
    private static final int STALLS_TO_STEP_DOWN = 3;

    // Palette.
    private static final int SURFACE = 0xf0041c23;
    private static final int BRAND = 0xff21c7b7;
    private static final int INK = 0xff041c23;
    private static final int PANEL = 0xb3041c23;
    private static final int MUTED = 0xffa9c4c8;

    static final String USER_AGENT = "ObdaDex/0.5 (Android)";

    /**
     * Every delayed action is posted here, so it runs on the UI thread with the view and engine
     * calls. Removing a Runnable field before posting it again is what lets each debounce restart.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Host host;
    /**
     * Holds "aspect" and one "intro:" + seriesKey entry per series.
     */
    private final SharedPreferences prefs;
    /**
     * Asked by showInfo with the stream URL. The answer is dropped if the channel or mode changed
     * in the meantime.
     */
    private final ShortEpg epg = new ShortEpg();

    /**
     * Last Options given to ensureEngine. loc reads arabic from here, so labels built in the
     * constructor start in Arabic until ensureEngine reruns them.
     */
    private Options options = new Options();
    private int mode = MODE_HIDDEN;
    /**
     * The single engine, null after releaseEngine. engineKey is the key() it was built with and is
     * compared before reuse.
     */
    private PlaybackEngine engine;
    private String engineKey;
    /**
     * URL last passed to engine.load, either the item URL or a variant URL. preview and openFull
     * compare it with an item URL to decide whether the running stream can be kept.
     */
    private String currentUrl;
    private boolean live;
    /**
     * Kept during full mode so exitFull can shrink the video back into the host's rect.
     */
    private Rect previewRect;
    /**
     * True only when a live full session began from a running preview. exitFull then goes back to
     * preview instead of releasing the engine.
     */
    private boolean fullFromPreview;
    /**
     * A non-empty value marks the list as a series. It enables the episodes and next buttons, the
     * intro skip and the next card, and it names the prefs key for the intro end.
     */
    private String seriesKey;

    /**
     * The playing list. In preview it holds just the previewed item, and index then stays 0.
     */
    private List<Item> items = new ArrayList<>();
    private int index;
    /**
     * Entries of {index, positionMs, durationMs} for VOD episodes left by moving to another index.
     * openFull clears it and takeVisited hands it off.
     */
    private final List<long[]> visited = new ArrayList<>();

    /**
     * Stays -1 when the loaded URL matches none of the item's variants. onStall, stepDown and
     * onError then never change quality.
     */
    private int variant = -1;
    private boolean autoQuality = true;
    /**
     * Times in ms of counted stalls, pruned to the last 60 s.
     */
    private final List<Long> stalls = new ArrayList<>();
    /**
     * Set by the first ready state after each load. Until then buffering only arms the long-stall
     * timer and is not counted.
     */
    private boolean wasReady;
    /**
     * Armed by onStall and cancelled on ready, so a single buffering that lasts 10 s steps down on
     * its own.
     */
    private final Runnable longStall = this::stepDown;

    /** Seek target waiting to be committed, or -1. */
    private long pendingSeek = -1;

    /**
     * Categories for the panel's left column. An empty list hides that column.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Category whose channels are items. The panel shows items itself for this id instead of a
     * cached list.
     */
    private String playingCategory = "";
    /**
     * View that opened the chooser. closeChoice gives focus back to it if it is still shown.
     */
    private View choiceReturn;

    /** The category the panel is showing and its cached items. */
    private String shownCategory = "";
    /**
     * List behind channelList's current adapter. focusShownChannel clamps to its size.
     */
    private List<Item> shownItems = new ArrayList<>();
    /**
     * Cleared in openFull and filled by setCategoryItems. Once a category has arrived,
     * showCategory uses it and requestShownCategory no longer asks the host.
     */
    private final Map<String, List<Item>> categoryCache = new HashMap<>();
    private final Runnable requestCategory = this::requestShownCategory;

    /**
     * 0 fit, 1 stretch, 2 zoom, as aspectLabel names them. Stored under "aspect" and passed to
     * engine.setAspect.
     */
    private int aspect;
    /**
     * Digits typed so far, at most four. It is empty when no number entry is pending.
     */
    private String typed = "";

    /**
     * Set by skipIntro and reset by loadIndex, so the button is offered again for each episode.
     */
    private boolean introSkipped;
    /**
     * Wall-clock time until which a committed seek rewrites the learned intro end; 0 when no
     * learning is pending.
     */
    private long learnIntroUntil;
    /**
     * Indices into items for the season shown in the episode browser.
     */
    private final List<Integer> seasonEpisodes = new ArrayList<>();
    private int shownSeason;

    private final GestureDetector gestures;

    // Player surface.
    private final FrameLayout videoHost;
    private final ProgressBar spinner;
    private final TextView error;
    // Channel info strip.
    private final LinearLayout infoBar;
    private final ImageView infoLogo;
    private final TextView infoTitle;
    private final TextView infoGroup;
    private final TextView infoQuality;
    // Transport controls.
    private final LinearLayout controls;
    private final TextView controlsTitle;
    private final TextView controlsSubtitle;
    private final SeekView seekView;
    private final TextView timeText;
    private final TextView playButton;
    private final TextView aspectButton;
    private final TextView episodesButton;
    private final TextView nextButton;
    private final TextView skipIntro;
    // Next episode card.
    private final LinearLayout nextCard;
    private final TextView nextText;
    private final TextView nextNow;
    /**
     * Both are reset by loadIndex. nextShown stops tick from reopening the card, and nextCancelled
     * keeps it closed for the rest of the episode after Keep watching.
     */
    private boolean nextShown;
    private boolean nextCancelled;
    private int countdown;
    // Live side panels.
    private final LinearLayout channelPanel;
    private final TextView catHeader;
    private final RecyclerView categoryList;
    private final TextView panelTitle;
    private final TextView panelAspect;
    private final TextView panelQuality;
    private final RecyclerView channelList;
    private final LinearLayout episodesPanel;
    private final LinearLayout seasonTabs;
    private final RecyclerView episodeList;
    /**
     * Whether the engine was playing when the host paused. onHostResume restarts only in that
     * case.
     */
    private boolean pausedByHost;
    private final TextView numberText;
    private final LinearLayout choicePanel;
    private final TextView choiceTitle;
    private final LinearLayout choiceRows;

    /**
     * Builds every overlay once, in z-order as added: video host, spinner, error, info strip,
     * controls, skip button, next card, channel panel, episode panel, number, chooser on top.
     * Every overlay starts GONE, and the layer itself stays GONE until preview or openFull shows
     * it.
     */
    PlayerLayer(Context context, Host host) {
        super(context);
        this.host = host;
        prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE);
        // The aspect choice outlives the layer and is applied to each new engine in ensureEngine.
        aspect = prefs.getInt("aspect", 0);
        setBackgroundColor(0xff082f3a);
        setVisibility(GONE);
        // Pills and rows draw their own focused state through state-list backgrounds, so the
        // system highlight is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }

        // The engine's view is added here by ensureEngine. placeVideo resizes this container, not
        // the engine view.
        videoHost = new FrameLayout(context);
        videoHost.setBackgroundColor(Color.BLACK);
        addView(videoHost, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(dp(56), dp(56), Gravity.CENTER));

        error = text(20, Color.WHITE);
        error.setBackground(round(0xcc0a0a0a, 12));
        error.setPadding(dp(20), dp(12), dp(20), dp(12));
        error.setVisibility(GONE);
        addView(error, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        // Channel info strip: logo, name, quality, program.
        infoBar = new LinearLayout(context);
        infoBar.setOrientation(LinearLayout.HORIZONTAL);
        infoBar.setGravity(Gravity.CENTER_VERTICAL);
        infoBar.setBackground(round(SURFACE, 16));
        infoBar.setPadding(dp(18), dp(14), dp(18), dp(14));
        infoBar.setVisibility(GONE);
        infoLogo = new ImageView(context);
        infoLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        infoBar.addView(infoLogo, new LinearLayout.LayoutParams(dp(88), dp(60)));

        LinearLayout infoColumn = new LinearLayout(context);
        infoColumn.setOrientation(LinearLayout.VERTICAL);
        infoColumn.setPadding(dp(16), 0, dp(16), 0);
        infoTitle = text(22, Color.WHITE);
        infoTitle.setTypeface(Typeface.DEFAULT_BOLD);
        infoGroup = text(15, MUTED);
        // Final field declared near the end of the class; it only has to be assigned once in the
        // constructor.
        infoProgram = text(16, BRAND);
        infoColumn.addView(infoTitle);
        infoColumn.addView(infoGroup);
        infoColumn.addView(infoProgram);
        infoBar.addView(infoColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        infoQuality = text(15, Color.WHITE);
        infoQuality.setBackground(round(0x33ffffff, 8));
        infoQuality.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Resolution text such as "FHD (1920×1080)" stays left to right even when the layer is
        // RTL.
        infoQuality.setTextDirection(TextView.TEXT_DIRECTION_LTR);
        infoQuality.setVisibility(GONE);
        infoBar.addView(infoQuality, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LayoutParams barLp = new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        barLp.setMargins(dp(32), 0, dp(32), dp(28));
        addView(infoBar, barLp);

        // Transport controls.
        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(40), dp(48), dp(40), dp(24));
        controls.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] {0xe6000000, 0x00000000}));
        controls.setVisibility(GONE);
        controlsTitle = text(24, Color.WHITE);
        controlsTitle.setTypeface(Typeface.DEFAULT_BOLD);
        controlsSubtitle = text(16, MUTED);
        controls.addView(controlsTitle);
        controls.addView(controlsSubtitle);

        LinearLayout seekRow = new LinearLayout(context);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        // Time always left-to-right; progress fills that same direction.
        seekRow.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        seekView = new SeekView(context);
        seekView.setFocusable(true);
        // Clicking the bar toggles playback.
        seekView.setOnClickListener(v -> togglePlay());
        seekRow.addView(seekView, new LinearLayout.LayoutParams(0, dp(36), 1f));
        timeText = text(16, Color.WHITE);
        timeText.setPadding(dp(14), 0, 0, 0);
        seekRow.addView(timeText);
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        seekLp.setMargins(0, dp(10), 0, dp(10));
        controls.addView(seekRow, seekLp);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // Empty at first; updatePlayButton writes Play or Pause each time the controls are shown
        // or toggled.
        playButton = pill("", v -> togglePlay());
        buttonRow.addView(playButton);
        // Type 1 is audio and 2 is subtitles. pickTrack passes the same number to engine.tracks
        // and selectTrack. label registers the text so ensureEngine can switch its language.
        buttonRow.addView(label(pill("", v -> pickTrack(1, v)), "الصوت / الدبلجة", "Audio"));
        buttonRow.addView(label(pill("", v -> pickTrack(2, v)), "الترجمة", "Subtitles"));
        // Text comes from aspectLabel in ensureEngine and cycleAspect.
        aspectButton = pill("", v -> cycleAspect());
        buttonRow.addView(aspectButton);
        // openFull shows or hides this and the next button depending on isSeries.
        episodesButton = label(pill("", v -> openEpisodes()), "الحلقات", "Episodes");
        buttonRow.addView(episodesButton);
        nextButton = label(pill("", v -> playNext()), "الحلقة التالية", "Next episode");
        buttonRow.addView(nextButton);
        // Lets the button row scroll sideways when it is wider than the screen.
        HorizontalScrollView buttonScroll = new HorizontalScrollView(context);
        buttonScroll.setHorizontalScrollBarEnabled(false);
        buttonScroll.addView(buttonRow);
        controls.addView(buttonScroll);
        addView(controls, new LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        // Skip intro button in the bottom end corner.
        skipIntro = label(pill("", v -> skipIntro()), "تخطي المقدمة  ⏭", "Skip intro  ⏭");
        skipIntro.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        skipIntro.setVisibility(GONE);
        LayoutParams skipLp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        skipLp.setMargins(dp(40), 0, dp(40), dp(150));
        addView(skipIntro, skipLp);

        // Next episode card with a countdown.
        nextCard = new LinearLayout(context);
        nextCard.setOrientation(LinearLayout.VERTICAL);
        nextCard.setBackground(round(SURFACE, 16));
        nextCard.setPadding(dp(22), dp(18), dp(22), dp(18));
        nextCard.setVisibility(GONE);
        nextText = text(20, Color.WHITE);
        nextCard.addView(nextText);
        LinearLayout nextRow = new LinearLayout(context);
        nextRow.setOrientation(LinearLayout.HORIZONTAL);
        nextRow.setPadding(0, dp(12), 0, 0);
        // showNextCard gives focus here, so a center press plays the next episode at once.
        nextNow = label(pill("", v -> playNext()), "شغّل الآن", "Play now");
        nextRow.addView(nextNow);
        nextRow.addView(label(pill("", v -> cancelNext()), "متابعة المشاهدة", "Keep watching"));
        nextCard.addView(nextRow);
        LayoutParams nextLp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        nextLp.setMargins(dp(40), 0, dp(40), dp(40));
        addView(nextCard, nextLp);

        // Channel panel: categories and channels.
        channelPanel = new LinearLayout(context);
        channelPanel.setOrientation(LinearLayout.HORIZONTAL);
        channelPanel.setBackgroundColor(PANEL);
        channelPanel.setPadding(dp(10), dp(14), dp(10), dp(10));
        channelPanel.setVisibility(GONE);

        LinearLayout categoryBox = new LinearLayout(context);
        categoryBox.setOrientation(LinearLayout.VERTICAL);
        catHeader = text(17, MUTED);
        catHeader.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Each RecyclerView gets a vertical LinearLayoutManager; focusRow and openChannels cast to
        // it.
        categoryList = list(context);
        // A D-pad scrolls one row per press; fingers need pages.
        LinearLayout categoryHead = new LinearLayout(context);
        categoryHead.setOrientation(LinearLayout.HORIZONTAL);
        categoryHead.setGravity(Gravity.CENTER_VERTICAL);
        categoryHead.addView(catHeader, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // Adds arrows only on touch devices without the leanback feature.
        addPageArrows(categoryHead, categoryList);
        categoryBox.addView(categoryHead);
        categoryBox.addView(categoryList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        channelPanel.addView(categoryBox, new LinearLayout.LayoutParams(dp(300), MATCH_PARENT));

        View divider = new View(context);
        divider.setBackgroundColor(0x22ffffff);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(dp(1), MATCH_PARENT);
        divLp.setMargins(dp(8), 0, dp(8), 0);
        channelPanel.addView(divider, divLp);

        LinearLayout channelBox = new LinearLayout(context);
        channelBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout panelHead = new LinearLayout(context);
        panelHead.setOrientation(LinearLayout.HORIZONTAL);
        panelHead.setGravity(Gravity.CENTER_VERTICAL);
        panelTitle = text(17, Color.WHITE);
        panelTitle.setTypeface(Typeface.DEFAULT_BOLD);
        panelTitle.setSingleLine(true);
        panelTitle.setEllipsize(TextUtils.TruncateAt.END);
        panelTitle.setPadding(dp(10), 0, dp(10), 0);
        panelHead.addView(panelTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // A second aspect control shown in the live panel, kept in step with aspectButton by
        // cycleAspect and ensureEngine.
        panelAspect = pill("", v -> cycleAspect());
        panelAspect.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        panelHead.addView(panelAspect);
        // Shown by updateQualityPill only for live items with at least two variants.
        panelQuality = pill("", v -> pickQuality(v));
        panelQuality.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        panelQuality.setVisibility(GONE);
        panelHead.addView(panelQuality);
        channelList = list(context);
        addPageArrows(panelHead, channelList);
        channelBox.addView(panelHead);
        LinearLayout.LayoutParams chLp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        chLp.setMargins(0, dp(8), 0, 0);
        channelBox.addView(channelList, chLp);
        channelPanel.addView(channelBox, new LinearLayout.LayoutParams(dp(380), MATCH_PARENT));
        // START gravity puts the panel on the left in LTR and on the right in Arabic, because
        // ensureEngine sets the layout direction.
        addView(channelPanel, new LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.START));

        // Episode browser for series: seasons across, episodes below.
        episodesPanel = new LinearLayout(context);
        episodesPanel.setOrientation(LinearLayout.VERTICAL);
        episodesPanel.setBackgroundColor(PANEL);
        episodesPanel.setPadding(dp(16), dp(16), dp(16), dp(12));
        episodesPanel.setVisibility(GONE);
        TextView episodesTitle = text(20, Color.WHITE);
        episodesTitle.setTypeface(Typeface.DEFAULT_BOLD);
        label(episodesTitle, "الحلقات", "Episodes");
        episodesPanel.addView(episodesTitle);
        HorizontalScrollView seasonTabsScroll = new HorizontalScrollView(context);
        seasonTabsScroll.setHorizontalScrollBarEnabled(false);
        seasonTabs = new LinearLayout(context);
        seasonTabs.setOrientation(LinearLayout.HORIZONTAL);
        seasonTabsScroll.addView(seasonTabs);
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tabsLp.setMargins(0, dp(10), 0, dp(6));
        episodesPanel.addView(seasonTabsScroll, tabsLp);
        episodeList = list(context);
        episodesPanel.addView(episodeList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        addView(episodesPanel, new LayoutParams(dp(460), MATCH_PARENT, Gravity.START));

        // Typed channel number.
        numberText = text(44, Color.WHITE);
        numberText.setTypeface(Typeface.DEFAULT_BOLD);
        numberText.setBackground(round(SURFACE, 12));
        numberText.setPadding(dp(20), dp(8), dp(20), dp(8));
        numberText.setVisibility(GONE);
        LayoutParams numberLp = new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.TOP);
        numberLp.setMargins(dp(40), dp(32), dp(40), dp(32));
        addView(numberText, numberLp);

        // A small chooser: quality, audio, subtitles.
        choicePanel = new LinearLayout(context);
        choicePanel.setOrientation(LinearLayout.VERTICAL);
        choicePanel.setBackground(round(SURFACE, 16));
        choicePanel.setPadding(dp(18), dp(16), dp(18), dp(16));
        choicePanel.setVisibility(GONE);
        choiceTitle = text(20, Color.WHITE);
        choiceTitle.setTypeface(Typeface.DEFAULT_BOLD);
        choiceTitle.setPadding(dp(4), 0, dp(4), dp(10));
        choicePanel.addView(choiceTitle);
        ScrollView choiceScroll = new ScrollView(context);
        choiceScroll.setVerticalScrollBarEnabled(false);
        choiceRows = new LinearLayout(context);
        choiceRows.setOrientation(LinearLayout.VERTICAL);
        choiceScroll.addView(choiceRows);
        choicePanel.addView(choiceScroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(choicePanel, new LayoutParams(dp(420), WRAP_CONTENT, Gravity.CENTER));

        // onDoubleTap and onSingleTapConfirmed act only in full mode. A single tap is confirmed
        // only after the double-tap timeout, so a double tap never also toggles a panel.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Live streams have no seek. For VOD, a tap left of the middle rewinds: on a 1920
                // px wide layer, x = 600 is below 960, so it goes back 10 s.
                if (mode != MODE_FULL || live) {
                    return false;
                }
                seekBy(e.getX() < getWidth() / 2f ? -SEEK_STEP_MS : SEEK_STEP_MS);
                // A skip while the controls are up restarts their 5 s timer instead of letting
                // them vanish mid-seek.
                if (controls.getVisibility() == VISIBLE) {
                    scheduleHideControls();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mode != MODE_FULL) {
                    return false;
                }
                // A tap toggles the channel panel (live) or the controls (VOD).
                if (live) {
                    if (channelPanel.getVisibility() == VISIBLE) {
                        closeChannels();
                    } else {
                        openChannels();
                    }
                } else {
                    if (controls.getVisibility() == VISIBLE) {
                        hideControlsNow();
                    } else {
                        showControls(playButton);
                    }
                }
                return true;
            }
        });
        // Drags on the bar come back through scrubTo, which holds them in pendingSeek.
        seekView.setScrubListener(this::scrubTo);
        // showLayer switches this on in full mode. While it is off, a preview's onTouchEvent
        // returns false, so touches pass to the host views behind it.
        setClickable(false);
    }

    /**
     * A null item animator makes adapter swaps redraw at once. clipToPadding false lets rows draw
     * into the padding.
     */
    private RecyclerView list(Context context) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setItemAnimator(null);
        list.setClipToPadding(false);
        return list;
    }

    /** Page up/down arrows for touch devices that are not TVs; each press
     *  scrolls about one viewport of the list. */
    private void addPageArrows(LinearLayout header, RecyclerView target) {
        Context c = getContext();
        boolean tv = c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean touch = c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        if (tv || !touch) {
            return;
        }
        for (int d : new int[] {-1, 1}) {
            TextView arrow = pill(d < 0 ? "▲" : "▼", v -> {
                int step = Math.max(dp(60), target.getHeight() - dp(60));
                target.smoothScrollBy(0, d * step);
            });
            // Not focusable, so D-pad navigation skips the arrows and stays on the rows.
            arrow.setFocusable(false);
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            arrow.setPadding(dp(12), dp(6), dp(12), dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.setMarginStart(dp(6));
            header.addView(arrow, lp);
        }
    }

    // ── Public API ──────────────────────────────────────────────────────

    int mode() {
        return mode;
    }

    /**
     * Does nothing in full mode. If an engine with the same key already has this URL loaded, the
     * stream keeps running and the host hears "playing" at once. Otherwise the URL loads from 0,
     * and the host hears "loading" and then "playing" or "error" from the listener.
     */
    void preview(Item item, Rect under, Options options) {
        if (mode == MODE_FULL) return;
        // Worked out before ensureEngine, which may release the engine and clear currentUrl.
        boolean sameStream = engine != null
            && key(options, true).equals(engineKey)
            && item.url.equals(currentUrl);
        ensureEngine(options, true);
        mode = MODE_PREVIEW;
        // A preview is always handled as live: stall step-down applies and VOD controls stay off.
        live = true;
        items = new ArrayList<>();
        items.add(item);
        index = 0;
        previewRect = under;
        showLayer(false);
        placeVideo(under);
        if (!sameStream) {
            currentUrl = item.url;
            variant = -1;
            // The last variant whose URL equals the item URL wins. With variants [a, b, c] and url
            // equal to b's, variant becomes 1.
            for (int i = 0; i < item.variants.size(); i++) {
                if (item.variants.get(i).url.equals(item.url)) variant = i;
            }
            autoQuality = true;
            resetStalls();
            engine.load(item.url, 0);
        } else {
            host.onPreviewState("playing");
        }
    }

    void setPreviewRect(Rect under) {
        previewRect = under;
        // In full mode only the stored rect changes; the video picks it up when exitFull goes back
        // to preview.
        if (mode == MODE_PREVIEW) placeVideo(under);
    }

    /**
     * Open the full player at {@code startIndex}. Category context lets the
     * in-player channel panel switch channels without leaving playback.
     */
    void openFull(List<Item> all, int startIndex, long resumeMs, boolean isLive,
        String seriesId, List<Category> categories, String categoryId, Options options) {
        // Null categories or id become empty values, so indexOf and equals need no null checks
        // later. The cache is per session.
        this.categories = categories != null ? categories : new ArrayList<>();
        playingCategory = categoryId != null ? categoryId : "";
        categoryCache.clear();
        // Only a live open from a running preview with the same engine key and URL keeps the
        // stream; anything else reloads.
        boolean reuse = isLive && mode == MODE_PREVIEW && engine != null
            && key(options, true).equals(engineKey)
            && all.get(startIndex).url.equals(currentUrl);
        // A live preview opened full-screen keeps its stream running.
        fullFromPreview = isLive && mode == MODE_PREVIEW;
        // Runs after reuse is decided, because a key change releases the engine and clears
        // currentUrl.
        ensureEngine(options, isLive);
        mode = MODE_FULL;
        live = isLive;
        items = all;
        index = startIndex;
        seriesKey = seriesId;
        // Entries left from an earlier session are dropped here, so the host reads them with
        // takeVisited before opening again.
        visited.clear();
        showLayer(true);
        placeVideo(null);
        hideAllOverlays();
        // The reused stream is already playing, so there is nothing to load and no spinner to
        // show.
        if (reuse) {
            spinner.setVisibility(GONE);
        } else {
            loadIndex(startIndex, resumeMs);
        }
        // Live opens with the info strip. VOD opens with the controls on the seek bar and starts
        // the 500 ms tick loop, which stops itself once the mode or live changes.
        if (live) {
            showInfo();
        } else {
            episodesButton.setVisibility(isSeries() ? VISIBLE : GONE);
            nextButton.setVisibility(isSeries() ? VISIBLE : GONE);
            showControls(seekView);
            handler.post(tick);
        }
    }

    /** Give a category's items to the channel panel. */
    void setCategoryItems(String categoryId, List<Item> list) {
        // The host answers onCategory through this method.
        categoryCache.put(categoryId, list);
        // Only repaint what is actually on screen; the cache stands for the
        // player session so switching back does not re-request.
        if (mode == MODE_FULL && categoryId.equals(shownCategory)
            && channelPanel.getVisibility() == VISIBLE) {
            setShownItems(list);
        }
    }

    /** Tear down a preview; full-screen playback is left alone. */
    void stop() {
        // Full-screen playback ends only through exitFull, so a host stop while full-screen does
        // nothing.
        if (mode == MODE_FULL) return;
        releaseEngine();
        mode = MODE_HIDDEN;
        setVisibility(GONE);
    }

    /**
     * Hands out a copy and empties the list, so each entry is reported once.
     */
    List<long[]> takeVisited() {
        ArrayList<long[]> out = new ArrayList<>(visited);
        visited.clear();
        return out;
    }

    // ── Input ──────────────────────────────────────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Outside full mode keys go through normal dispatch, so a preview never captures the
        // host's D-pad.
        if (mode != MODE_FULL) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // Back and Escape close the topmost overlay, or leave the player.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            // Both down and up are consumed. Acting only on the first down means a held Back
            // closes one layer at a time.
            if (down && event.getRepeatCount() == 0) onBack();
            return true;
        }

        if (choicePanel.getVisibility() == VISIBLE) {
            // The chooser owns the directional pad; let it through.
            return super.dispatchKeyEvent(event) || moveFocus(code, down);
        }
        // The player's handlers come first. Keys they return false for get normal dispatch, and
        // directional keys that are still unused move focus inside the layer through moveFocus.
        boolean handled = live ? liveKey(code, down, event.getRepeatCount())
            : vodKey(code, down);
        // Keys the player leaves alone, volume among them, go on to the window.
        return handled || super.dispatchKeyEvent(event) || moveFocus(code, down);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Searching from this layer as root keeps D-pad focus off the host views behind it.
        if (mode != MODE_FULL) return super.focusSearch(focused, direction);
        // Keep focus search inside the player while it is full-screen.
        return FocusFinder.getInstance().findNextFocus(this, focused, direction);
    }

    /** Back pressed in the host; only acts in full mode. */
    void handleBack() {
        if (mode == MODE_FULL) onBack();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Full mode consumes every touch that reaches the layer. Clickable children such as pills
        // and the seek bar still get theirs first.
        if (mode != MODE_FULL) return super.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    void onHostPause() {
        // Read before pausing, so onHostResume restarts only what was actually playing.
        pausedByHost = engine != null && engine.isPlaying();
        if (engine != null) engine.setPlaying(false);
    }

    void onHostResume() {
        if (engine == null || !pausedByHost) return;
        pausedByHost = false;
        if (live && currentUrl != null) {
            // Live streams are reloaded rather than resumed.
            engine.load(currentUrl, 0);
        } else {
            engine.setPlaying(true);
        }
    }

    /**
     * Returns true for keys it used and false to fall back to normal dispatch. Media keys are
     * checked first and work with any overlay up. With the next card or episode panel up, the
     * D-pad is left to focus navigation.
     */
    private boolean vodKey(int code, boolean down) {
        // Any key press while the controls are up restarts their hide timer.
        if (down && controls.getVisibility() == VISIBLE) scheduleHideControls();
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || code == KeyEvent.KEYCODE_MEDIA_PLAY
            || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (down) togglePlay();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (down && hasNext()) playNext();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // Media fast-forward and rewind jump 30 s; the D-pad and double tap jump 10 s.
            if (down) seekBy(30000);
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (down) seekBy(-30000);
            return true;
        }
        if (nextCard.getVisibility() == VISIBLE || episodesPanel.getVisibility() == VISIBLE) {
            return false;
        }
        boolean left = code == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean right = code == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean center = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER;

        // With the controls up, only the seek bar's arrows are handled here; every other key moves
        // focus normally among the buttons.
        if (controls.getVisibility() == VISIBLE) {
            if (seekView.hasFocus() && (left || right)) {
                if (down) seekBy(left ? -SEEK_STEP_MS : SEEK_STEP_MS);
                return true;
            }
            // Up from the seek bar goes nowhere.
            if (seekView.hasFocus() && code == KeyEvent.KEYCODE_DPAD_UP) {
                return true;
            }
            // Down steps into the buttons instead of pinning on the bar.
            if (seekView.hasFocus() && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (down) focus(playButton);
                return true;
            }
            return false;
        }
        if (!left && !right) {
            if (center) {
                // While the skip button is up, a center press skips the intro.
                if (down) {
                    if (skipIntro.getVisibility() == VISIBLE) {
                        skipIntro();
                    } else {
                        showControls(seekView);
                    }
                }
                return true;
            }
            // Up shows the controls on the seek bar, down on the buttons.
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                if (down) showControls(seekView);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (down) showControls(playButton);
                return true;
            }
            return false;
        }
        // Left/right skip while the controls are hidden.
        if (down) {
            seekBy(left ? -SEEK_STEP_MS : SEEK_STEP_MS);
            showControls(seekView);
        }
        return true;
    }

    /**
     * With the channel panel open, only left and right are handled here. Up, down and center
     * return false, so the RecyclerViews move and click as usual.
     */
    private boolean liveKey(int code, boolean down, int repeat) {
        if (channelPanel.getVisibility() == VISIBLE) {
            boolean sideways = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
            if (!sideways) return false;
            // Channels sit beside their categories — right moves across —
            // to the right in LTR and, mirrored, to the left in Arabic.
            boolean toChannels = (code == KeyEvent.KEYCODE_DPAD_RIGHT) != options.arabic;
            boolean onChannels = channelList.hasFocus();
            // Moving toward channels from the channel list leaves the panel, which closes it.
            if (onChannels && toChannels) {
                if (down) closeChannels();
                return true;
            }
            if (!onChannels && toChannels) {
                if (down) focusShownChannel();
                return true;
            }
            // Moving away from channels focuses the shown category. The same move from the
            // category column is consumed and does nothing.
            if (onChannels && down) focusCategory(indexOfCategory(shownCategory));
            return true;
        }
        int digit = digitOf(code);
        if (digit >= 0) {
            if (down) typeDigit(digit);
            return true;
        }
        // Up and channel-up step back one entry and wrap at the start (see zap).
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP) {
            if (down) zap(-1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (down) zap(1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
            || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_MENU
            || code == KeyEvent.KEYCODE_GUIDE || code == KeyEvent.KEYCODE_INFO) {
            // Only the first press acts, so holding the key does not reopen the panel or strip.
            if (down && repeat == 0) {
                // Info shows the strip; the rest open the channel panel.
                if (code == KeyEvent.KEYCODE_INFO) showInfo(); else openChannels();
            }
            return true;
        }
        return false;
    }

    /**
     * Each Back closes only the topmost thing, in this order: chooser, pending number, channel
     * panel, episodes, next card, VOD controls. When none is up it leaves the player.
     */
    private void onBack() {
        if (choicePanel.getVisibility() == VISIBLE) {
            closeChoice();
        } else if (!typed.isEmpty()) {
            typed = "";
            handler.removeCallbacks(commitNumber);
            numberText.setVisibility(GONE);
        } else if (channelPanel.getVisibility() == VISIBLE) {
            closeChannels();
        } else if (episodesPanel.getVisibility() == VISIBLE) {
            closeEpisodes();
        } else if (nextCard.getVisibility() == VISIBLE) {
            cancelNext();
        } else if (!live && controls.getVisibility() == VISIBLE) {
            hideControlsNow();
        } else {
            exitFull(false);
        }
    }

    /**
     * In touch mode requestFocus fails for views not focusable in touch mode.
     * requestFocusFromTouch leaves touch mode so the focus lands.
     */
    private void focus(View view) {
        if (view.isInTouchMode()) view.requestFocusFromTouch();
        else view.requestFocus();
    }

    // ── Exit and completion ─────────────────────────────────────────────

    /**
     * Leave full mode: back to the preview if we came from one, otherwise
     * hide entirely. The host is told either way.
     */
    private void exitFull(boolean finished) {
        // Everything reported to the host is read before overlays and the engine are torn down,
        // because releaseEngine nulls the engine. The id lookup clamps index to the last item.
        int exitChannel = index;
        String exitId = items.isEmpty() ? "" : items.get(Math.min(index, items.size() - 1)).id;
        long exitPosition = engine != null ? engine.position() : 0;
        long exitDuration = engine != null ? engine.duration() : 0;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(countdownTick);
        hideAllOverlays();
        // Only a live session that began from a preview with a known rect goes back to preview;
        // every other exit releases the engine and hides the layer.
        if (live && fullFromPreview && previewRect != null) {
            // Come back to exactly what the preview was showing, still
            // playing; the engine and its surface never stopped.
            Item keep = items.get(index);
            items = new ArrayList<>();
            items.add(keep);
            index = 0;
            mode = MODE_PREVIEW;
            showLayer(false);
            placeVideo(previewRect);
        } else {
            releaseEngine();
            mode = MODE_HIDDEN;
            setVisibility(GONE);
            // The preview path gets the bars back through showLayer(false), and this path shows
            // them directly.
            systemBars(true);
        }
        // Live position is always reported as 0. The finished flag is true only when onEnded runs
        // out of items.
        host.onExit(exitChannel, exitId, playingCategory, live ? 0 : exitPosition, exitDuration, finished);
    }

    /**
     * Called on the engine's ended state in full VOD: the list plays through and exits only after
     * its last item.
     */
    private void onEnded() {
        if (hasNext()) {
            playNext();
            return;
        }
        exitFull(true);
    }

    private boolean hasNext() {
        return index + 1 < items.size();
    }

    /**
     * The countdown is cancelled first so a tick still pending cannot call playNext a second time.
     */
    private void playNext() {
        handler.removeCallbacks(countdownTick);
        nextCard.setVisibility(GONE);
        if (!hasNext()) return;
        loadIndex(index + 1, 0);
        showControls(seekView);
    }

    // ── Playback ────────────────────────────────────────────────────────

    private void ensureEngine(Options opts, boolean live) {
        options = opts;
        // The whole layer follows the UI language's direction.
        setLayoutDirection(opts.arabic ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        for (Runnable label : labels) label.run();
        aspectButton.setText(aspectLabel());
        panelAspect.setText(aspectLabel());
        if (engine != null && engineKey.equals(key(opts, live))) {
            return;
        }
        releaseEngine();
        engine = "vlc".equals(opts.engine)
            ? new VlcEngine(getContext(), opts.audioLang, opts.textLang, live)
            : new ExoEngine(getContext(), opts.audioLang, opts.textLang, opts.arabic, live);
        engineKey = key(opts, live);
        // The engine view fills videoHost, so placeVideo sizing the host sizes the video.
        videoHost.addView(engine.view(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        engine.setAspect(aspect);
        engine.setListener(new PlaybackEngine.Listener() {
            // States: 1 buffering, 2 ready, 3 ended.
            @Override
            public void onState(int state) {
                // State 1 means buffering. Each report arms the long-stall timer through onStall
                // and may count as a stall.
                buffering = state == 1;
                if (state == 1) {
                    // Full mode shows the spinner; a preview reports loading to the host.
                    if (mode == MODE_FULL) spinner.setVisibility(VISIBLE);
                    else host.onPreviewState("loading");
                    onStall();
                } else if (state == 2) {
                    spinner.setVisibility(GONE);
                    error.setVisibility(GONE);
                    // Ready cancels the pending long-stall step and marks the stream as having
                    // played, so later buffering counts.
                    handler.removeCallbacks(longStall);
                    wasReady = true;
                    // While the strip is up, the resolution is read at once and again 800 ms
                    // later, so the label shows the size reported after that delay.
                    if (infoBar.getVisibility() == VISIBLE) {
                        updateQuality();
                        handler.postDelayed(() -> updateQuality(), 800);
                    }
                    if (mode == MODE_PREVIEW) host.onPreviewState("playing");
                } else if (state == 3) {
                    spinner.setVisibility(GONE);
                    // Only full VOD acts on the end; a preview or live stream that ends just hides
                    // the spinner.
                    if (mode == MODE_FULL && !live) onEnded();
                }
            }

            @Override
            public void onError() {
                // Live auto quality tries the next variant before showing an error. With three
                // variants, an error on variant 1 moves to 2, and an error on variant 2 shows the
                // error.
                if (live && autoQuality && variant >= 0 && variant < variants().size() - 1) {
                    // Try the next lower variant before giving up.
                    stepDown();
                    return;
                }
                spinner.setVisibility(GONE);
                // The engine is stopped but kept, so the layer stays up with its message and Back
                // still leaves normally.
                if (engine != null) engine.stop();
                if (mode == MODE_PREVIEW) {
                    host.onPreviewState("error");
                    return;
                }
                error.setText(loc("هذا المحتوى لا يعمل حالياً.",
                    "This content isn't playing right now."));
                error.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * The listener is detached before release so no callback runs on a dead engine. currentUrl is
     * cleared so the next preview or openFull reloads.
     */
    private void releaseEngine() {
        handler.removeCallbacks(longStall);
        if (engine == null) return;
        engine.setListener(null);
        engine.release();
        videoHost.removeAllViews();
        engine = null;
        engineKey = null;
        currentUrl = null;
    }

    private static String key(Options o, boolean live) {
        return o.engine + "|" + o.audioLang + "|" + o.textLang + "|" + (live ? "live" : "vod");
    }

    /**
     * Null fills the layer. A rect is placed by margins from the layer's top-left, using LEFT
     * rather than START so it stays put in RTL. Each side is at least 1 px.
     */
    private void placeVideo(Rect under) {
        FrameLayout.LayoutParams lp;
        if (under == null) {
            lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        } else {
            lp = new FrameLayout.LayoutParams(Math.max(1, under.width()),
                Math.max(1, under.height()), Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = under.left;
            lp.topMargin = under.top;
        }
        videoHost.setLayoutParams(lp);
    }

    /**
     * Read by the audio-switch delay in pickTrack to keep the spinner up while the engine is still
     * buffering.
     */
    private boolean buffering;

    /**
     * Loads items[newIndex] at resumeMs and resets all per-item state: variant, stalls, pending
     * seek, next card and intro skip.
     */
    private void loadIndex(int newIndex, long resumeMs) {
        // In full VOD, moving away records how far the old episode got. Leaving episode 3 at 20
        // min of 45 adds {3, 1200000, 2700000}. A caller's 0 is replaced by the new item's own
        // resumeMs.
        if (!live && mode == MODE_FULL && newIndex != index && engine != null && index < items.size()) {
            // Record how far the previous episode got.
            long d = engine.duration();
            if (d > 0) visited.add(new long[] {index, engine.position(), d});
            if (resumeMs == 0) resumeMs = items.get(newIndex).resumeMs;
        }
        index = newIndex;
        Item item = items.get(newIndex);
        currentUrl = item.url;
        variant = -1;
        for (int i = 0; i < item.variants.size(); i++) {
            if (item.variants.get(i).url.equals(item.url)) variant = i;
        }
        autoQuality = true;
        resetStalls();
        error.setVisibility(GONE);
        spinner.setVisibility(VISIBLE);
        pendingSeek = -1;
        nextShown = false;
        nextCancelled = false;
        introSkipped = false;
        learnIntroUntil = 0;
        nextCard.setVisibility(GONE);
        skipIntro.setVisibility(GONE);
        engine.load(item.url, resumeMs);
        controlsTitle.setText(item.title);
        controlsSubtitle.setText(TextUtils.isEmpty(item.detail) ? item.subtitle
            : item.subtitle + " · " + item.detail);
    }

    // ── Quality ────────────────────────────────────────────────────────

    private List<Variant> variants() {
        if (items.isEmpty() || index >= items.size()) return new ArrayList<>();
        return items.get(index).variants;
    }

    private void onStall() {
        // Only a mid session stall counts. The first buffer of every tune
        // is not one, or every slow start would trigger a downgrade.
        if (!live || !autoQuality || variant < 0 || variant >= variants().size() - 1) return;
        // Each buffering restarts the 10 s long-stall timer, whether or not it is counted below.
        handler.removeCallbacks(longStall);
        handler.postDelayed(longStall, LONG_STALL_MS);
        if (!wasReady) return;
        long now = System.currentTimeMillis();
        stalls.add(now);
        // Drops stalls older than 60 s. Stalls at 0 s, 40 s and 70 s leave two after pruning, so
        // there is no step. Stalls at 0 s, 20 s and 50 s reach three and step down.
        while (!stalls.isEmpty() && now - stalls.get(0) > STALL_WINDOW_MS) {
            stalls.remove(0);
        }
        if (stalls.size() >= STALLS_TO_STEP_DOWN) stepDown();
    }

    /**
     * Shared by onStall, onError and the long-stall Runnable. It does nothing outside live auto
     * mode, while hidden, or when already on the last variant.
     */
    private void stepDown() {
        List<Variant> all = variants();
        if (!live || !autoQuality || mode == MODE_HIDDEN
            || variant < 0 || variant >= all.size() - 1) return;
        playVariant(variant + 1);
        // Runs after playVariant has advanced variant, so the toast names the new variant.
        Toast.makeText(getContext(),
            loc("البث كان بيقطّع، فاتغيرت الجودة لـ ", "The stream kept stalling: switched to ") + all.get(variant).label,
            Toast.LENGTH_LONG).show();
        updateQualityPill();
    }

    /**
     * Loads the variant from 0, clears stall history and shows the spinner only in full mode; a
     * preview reports loading through the host instead.
     */
    private void playVariant(int target) {
        List<Variant> all = variants();
        if (target < 0 || target >= all.size() || engine == null) return;
        variant = target;
        resetStalls();
        currentUrl = all.get(target).url;
        error.setVisibility(GONE);
        spinner.setVisibility(mode == MODE_FULL ? VISIBLE : GONE);
        engine.load(currentUrl, 0);
    }

    private void resetStalls() {
        stalls.clear();
        wasReady = false;
        handler.removeCallbacks(longStall);
    }

    /**
     * Row 0 is Auto and row i is variant i − 1. A manual choice of variant 2 shows as row 3.
     * Choosing Auto restarts at variant 0 and lets stalls step down again.
     */
    private void pickQuality(View anchor) {
        List<Variant> all = variants();
        if (all.size() < 2) return;
        List<String> rows = new ArrayList<>();
        rows.add(loc("تلقائي", "Auto"));
        for (Variant v : all) rows.add(v.label);
        int selected = autoQuality ? 0 : Math.max(variant, 0) + 1;
        openChoice(loc("الجودة", "Quality"), rows, selected, anchor, row -> {
            if (row == 0) {
                autoQuality = true;
                playVariant(0);
            } else {
                autoQuality = false;
                playVariant(row - 1);
            }
            updateQualityPill();
        });
    }

    // ── Audio and subtitle tracks ──────────────────────────────────────

    private void pickTrack(int type, View anchor) {
        if (engine == null) return;
        // Labels and track ids side by side; a null id turns subtitles off.
        boolean offAllowed = type == 2;
        List<PlaybackEngine.Track> found = engine.tracks(type);
        List<String> rows = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (offAllowed) {
            rows.add(loc("إيقاف", "Off"));
            ids.add(null);
        }
        int selected = -1;
        for (PlaybackEngine.Track t : found) {
            rows.add(t.label);
            ids.add(t.id);
            if (t.selected) selected = rows.size() - 1;
        }
        // With no subtitle track selected, Off is the current choice.
        if (offAllowed && selected < 0) selected = 0;
        // Audio needs at least two tracks to offer a choice; subtitles need at least one.
        if (found.isEmpty() || (!offAllowed && found.size() < 2)) {
            Toast.makeText(getContext(),
                offAllowed ? loc("لا توجد ترجمة لهذا المحتوى", "No subtitles for this title")
                    : loc("لا يوجد صوت آخر لهذا المحتوى", "No other audio for this title"),
                Toast.LENGTH_SHORT).show();
            return;
        }
        openChoice(offAllowed ? loc("الترجمة", "Subtitles") : loc("الصوت / الدبلجة", "Audio"),
            rows, selected, anchor, row -> {
                if (engine == null) return;
                // A brief spinner while an audio switch settles.
                if (!offAllowed) spinner.setVisibility(VISIBLE);
                engine.selectTrack(type, ids.get(row));
                // After 1.5 s the spinner is hidden unless the engine is still reporting
                // buffering.
                if (!offAllowed) handler.postDelayed(() -> {
                    if (!buffering) spinner.setVisibility(GONE);
                }, 1500);
            });
    }

    // ── Layer visibility ────────────────────────────────────────────────

    private void showLayer(boolean full) {
        setVisibility(VISIBLE);
        // Full mode sits above everything else in the host.
        setTranslationZ(full ? 1000 : 0);
        setClickable(full);
        if (full) {
            setFocusable(true);
            focus(this);
        } else {
            clearFocus();
            setFocusable(false);
        }
        systemBars(!full);
    }

    /**
     * Works only when the context is an Activity. In full mode a swipe brings the bars back for a
     * while and they hide again.
     */
    private void systemBars(boolean visible) {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Window window = ((Activity) getContext()).getWindow();
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, window.getDecorView());
        if (visible) {
            c.show(WindowInsetsCompat.Type.systemBars());
            return;
        }
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Returns every overlay to hidden, cancels the strip and control timers, and drops a pending
     * chooser return target and typed number.
     */
    private void hideAllOverlays() {
        handler.removeCallbacks(hideInfo);
        handler.removeCallbacks(hideControls);
        infoBar.setVisibility(GONE);
        controls.setVisibility(GONE);
        channelPanel.setVisibility(GONE);
        episodesPanel.setVisibility(GONE);
        choicePanel.setVisibility(GONE);
        choiceReturn = null;
        nextCard.setVisibility(GONE);
        skipIntro.setVisibility(GONE);
        numberText.setVisibility(GONE);
        error.setVisibility(GONE);
        spinner.setVisibility(GONE);
        typed = "";
    }

    // ── Controls auto-hide ──────────────────────────────────────────────

    private final Runnable hideInfo = this::fadeOutInfo;
    private final Runnable hideControls = () -> {
        // Paused playback keeps the controls up.
        if (engine != null && !engine.isPlaying()) return;
        hideControlsNow();
    };

    /** Show the transport controls with focus on {@code focusTarget}. */
    private void showControls(View focusTarget) {
        if (live) return;
        updatePlayButton();
        updateProgress();
        controls.setVisibility(VISIBLE);
        controls.setAlpha(1f);
        focus(focusTarget);
        scheduleHideControls();
    }

    private void hideControlsNow() {
        handler.removeCallbacks(hideControls);
        controls.setVisibility(GONE);
        // Focus goes back to the layer so it does not stay on a hidden button.
        focus(this);
    }

    private void scheduleHideControls() {
        handler.removeCallbacks(hideControls);
        handler.postDelayed(hideControls, CONTROLS_MS);
    }

    /**
     * A channel number is prefixed with three spaces: number "12" and title "News" give "12
     * News". The programme line stays hidden until the EPG answers.
     */
    private void showInfo() {
        Item item = items.get(index);
        infoTitle.setText(TextUtils.isEmpty(item.number) ? item.title
            : item.number + "   " + item.title);
        infoGroup.setText(item.group);
        infoGroup.setVisibility(TextUtils.isEmpty(item.group) ? GONE : VISIBLE);
        infoProgram.setVisibility(GONE);
        updateQuality();
        infoLogo.setVisibility(TextUtils.isEmpty(item.logo) ? GONE : VISIBLE);
        ImageCache.get(getContext()).load(item.logo, infoLogo);

        // The index at the time of the lookup. A late answer for another channel, or one after
        // leaving full mode, is dropped.
        int asked = index;
        epg.lookup(item.url, program -> {
            if (asked != index || mode != MODE_FULL) return;
            infoProgram.setText(loc("الآن: ", "Now: ") + program);
            infoProgram.setVisibility(VISIBLE);
        });

        fade(infoBar, true);
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, INFO_MS);
    }

    private void fadeOutInfo() {
        fade(infoBar, false);
    }

    /**
     * A running animation is cancelled first. Alpha starts at 0 only when the view was hidden, so
     * a strip already showing does not flicker. A fade-out sets GONE when it ends.
     */
    private void fade(View view, boolean in) {
        view.animate().cancel();
        if (in) {
            if (view.getVisibility() != VISIBLE) view.setAlpha(0f);
            view.setVisibility(VISIBLE);
            view.animate().alpha(1f).setDuration(180).start();
        } else {
            view.animate().alpha(0f).setDuration(300).withEndAction(() -> view.setVisibility(GONE)).start();
        }
    }

    // ── Panels ──────────────────────────────────────────────────────────

    private void openChannels() {
        handler.removeCallbacks(hideInfo);
        infoBar.setVisibility(GONE);
        panelAspect.setText(aspectLabel());
        updateQualityPill();
        catHeader.setText(loc("الباقات", "Categories"));

        categoryList.setAdapter(new RowAdapter(categories.size(), (row, pos) -> {
            Category category = categories.get(pos);
            row.number.setVisibility(GONE);
            row.logo.setVisibility(GONE);
            row.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.name.setSingleLine(false);
            row.name.setMaxLines(2);
            row.name.setLineSpacing(0, 0.95f);
            row.name.setText(category.name);
            row.setPlaying(category.id.equals(playingCategory));
            row.itemView.setSelected(category.id.equals(shownCategory));
            // Focusing a category fills the channel column at once, so scrolling through
            // categories previews each one.
            row.itemView.setOnFocusChangeListener((v, f) -> {
                row.refresh();
                // Focusing a category previews its channels.
                if (f && !category.id.equals(shownCategory)) showCategory(category.id);
            });
        }, pos -> {
            Category category = categories.get(pos);
            if (!category.id.equals(shownCategory)) showCategory(category.id);
            focusShownChannel();
        }));

        showCategory(playingCategory);
        channelPanel.setVisibility(VISIBLE);
        // Child 0 is the category column, hidden when there are no categories.
        if (categories.isEmpty()) channelPanel.getChildAt(0).setVisibility(GONE);
        else channelPanel.getChildAt(0).setVisibility(VISIBLE);

        // Scroll the playing category into view, then focus the channel.
        int sel = indexOfCategory(playingCategory);
        // The 160 dp offset keeps the playing category away from the top edge.
        if (sel >= 0) ((LinearLayoutManager) categoryList.getLayoutManager()).scrollToPositionWithOffset(sel, dp(160));
        focusRow(channelList, index);
    }

    /**
     * -1, meaning not listed, becomes the first row. Nothing happens when the list is empty.
     */
    private void focusCategory(int position) {
        if (position < 0) position = 0;
        if (categories.isEmpty()) return;
        focusRow(categoryList, position);
    }

    private void focusShownChannel() {
        // Land on the playing channel in its own category, else the first row.
        int row = shownCategory.equals(playingCategory) ? index : 0;
        if (shownItems.isEmpty()) return;
        // With 5 shown items and index 8, focus lands on row 4.
        focusRow(channelList, Math.min(row, shownItems.size() - 1));
    }

    /** Index into the category strip, -1 when it is not listed. */
    private int indexOfCategory(String id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    private void closeChannels() {
        channelPanel.setVisibility(GONE);
        focus(this);
    }

    /** Set items without scrolling or stealing focus — for background
     *  updates that don't know what the user is doing. */
    private void setShownItems(List<Item> list) {
        shownItems = list;
        boolean playing = shownCategory.equals(playingCategory);
        channelList.setAdapter(new RowAdapter(list.size(), (row, pos) -> {
            Item item = list.get(pos);
            row.number.setText(item.number);
            row.number.setVisibility(VISIBLE);
            row.logo.setVisibility(VISIBLE);
            ImageCache.get(getContext()).load(item.logo, row.logo);
            row.name.setText(item.title);
            row.setPlaying(playing && pos == index);
            row.itemView.setSelected(false);
            row.itemView.setOnFocusChangeListener((v, f) -> row.refresh());
        }, pos -> {
            // Picking from another category adopts its list as items. Picking row 2 there loads
            // items[2] from 0, and up or down then walks that list.
            closeChannels();
            if (!shownCategory.equals(playingCategory)) {
                // Picking from another category makes it the playing list,
                // so UP/DOWN walks through it from now on.
                items = list;
                playingCategory = shownCategory;
                loadIndex(pos, 0);
            } else if (pos != index) {
                loadIndex(pos, 0);
            }
            showInfo();
        }));
    }

    /** Repaint the channel panel for [categoryId] from cache, or ask the host. */
    private void showCategory(String categoryId) {
        shownCategory = categoryId;
        int sel = indexOfCategory(categoryId);
        panelTitle.setText(sel >= 0 ? categories.get(sel).name : "");
        // Repaint tick marks in place, without touching focus, so arriving
        // from the other list does not scroll this one.
        for (int i = 0; i < categoryList.getChildCount(); i++) {
            View child = categoryList.getChildAt(i);
            int pos = categoryList.getChildAdapterPosition(child);
            child.setSelected(pos >= 0 && pos < categories.size()
                && categories.get(pos).id.equals(categoryId));
        }
        // The playing category shows the playing list itself.
        if (categoryId.equals(playingCategory)) {
            setShownItems(items);
            return;
        }
        List<Item> cached = categoryCache.get(categoryId);
        if (cached != null) {
            setShownItems(cached);
            return;
        }
        // Show an empty list and ask the host shortly after.
        setShownItems(new ArrayList<>());
        // Each focus change restarts the 200 ms delay, so moving quickly through five categories
        // asks the host only about the last.
        handler.removeCallbacks(requestCategory);
        handler.postDelayed(requestCategory, 200);
    }

    /** Debounced by showCategory so rapid category focus changes don't
     *  flood the host with requests. */
    private void requestShownCategory() {
        // Skipped when the panel has closed in the meantime or the items have already arrived.
        if (channelPanel.getVisibility() == VISIBLE && !categoryCache.containsKey(shownCategory)) {
            host.onCategory(shownCategory);
        }
    }

    /**
     * Seasons are listed in the order they first appear in items. A tab's click does nothing;
     * focusing it switches the season.
     */
    private void openEpisodes() {
        if (!isSeries()) return;
        handler.removeCallbacks(hideControls);
        controls.setVisibility(GONE);
        skipIntro.setVisibility(GONE);
        seasonTabs.removeAllViews();
        List<Integer> seasons = new ArrayList<>();
        for (Item item : items) {
            if (!seasons.contains(item.season)) seasons.add(item.season);
        }
        for (int season : seasons) {
            View tab = pill(loc("الموسم ", "Season ") + season, v -> {});
            tab.setOnFocusChangeListener((v, f) -> {
                if (f && shownSeason != season) showSeason(season, false);
            });
            tab.setTag(season);
            seasonTabs.addView(tab);
        }
        episodesPanel.setVisibility(VISIBLE);
        // Opens on the season of the playing episode and focuses that episode.
        showSeason(items.get(index).season, true);
    }

    /**
     * Rebuilds the episode list for one season and marks its tab through the Integer season stored
     * as each tab's tag.
     */
    private void showSeason(int season, boolean focusFirst) {
        shownSeason = season;
        seasonEpisodes.clear();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).season == season) seasonEpisodes.add(i);
        }
        for (int i = 0; i < seasonTabs.getChildCount(); i++) {
            View tab = seasonTabs.getChildAt(i);
            tab.setSelected(Integer.valueOf(season).equals(tab.getTag()));
        }
        episodeList.setAdapter(new RowAdapter(seasonEpisodes.size(), (row, pos) -> {
            Item item = items.get(seasonEpisodes.get(pos));
            row.number.setText(String.valueOf(item.episode));
            row.number.setVisibility(VISIBLE);
            row.logo.setVisibility(GONE);
            row.name.setText(TextUtils.isEmpty(item.detail)
                ? loc("الحلقة ", "Episode ") + item.episode : item.detail);
            row.setPlaying(seasonEpisodes.get(pos) == index);
            row.itemView.setOnFocusChangeListener((v, f) -> row.refresh());
        }, pos -> {
            int target = seasonEpisodes.get(pos);
            closeEpisodes();
            if (target != index) loadIndex(target, 0);
            showControls(seekView);
        }));
        // Focuses the playing episode's row, or row 0 when it is in another season; indexOf
        // returns -1 there and max turns it into 0.
        if (focusFirst) focusRow(episodeList, Math.max(0, seasonEpisodes.indexOf(index)));
    }

    private void closeEpisodes() {
        episodesPanel.setVisibility(GONE);
        focus(this);
    }

    // ── Transport ───────────────────────────────────────────────────────

    private final Runnable commitSeek = () -> {
        // A pendingSeek of -1 means nothing is waiting, so a stray run does nothing.
        if (engine != null && pendingSeek >= 0) {
            long seekTo = pendingSeek;
            engine.seekTo(seekTo);
            pendingSeek = -1;
            // A seek just after skipping the intro corrects where it ends;
            // remember where the action resumed.
            if (System.currentTimeMillis() < learnIntroUntil
                && seekTo < 600000) {
                saveIntroEnd(seekTo);
            }
        }
    };

    /**
     * Turns a fraction into a position: 0.25 of 2,400,000 ms gives 600,000 ms (10:00). While
     * dragging, the target is only drawn and the controls stay up; release seeks and restarts the
     * hide timer.
     */
    private void scrubTo(float fraction, boolean commit) {
        if (engine == null || live) return;
        long duration = engine.duration();
        if (duration <= 0) return;
        pendingSeek = Math.round(fraction * duration);
        // Cancels a commit still pending from seekBy, so the drag's target wins.
        handler.removeCallbacks(commitSeek);
        updateProgress();
        // Flush on release, leave the controller up while still dragging.
        if (commit) commitSeek.run(); else handler.removeCallbacks(hideControls);
        if (commit) scheduleHideControls();
    }

    /**
     * Presses add up on pendingSeek and one seek runs 500 ms after the last press. From 60 s,
     * three +10 s presses seek once, to 90 s. With a known 100 s duration, 95 s + 10 s is held to
     * 99 s; with no duration only the floor of 0 applies.
     */
    private void seekBy(long deltaMs) {
        if (engine == null) return;
        long duration = engine.duration();
        long base = pendingSeek >= 0 ? pendingSeek : engine.position();
        long target = Math.max(0, base + deltaMs);
        pendingSeek = duration > 0 ? Math.min(target, Math.max(0, duration - 1000)) : target;
        updateProgress();
        handler.removeCallbacks(commitSeek);
        handler.postDelayed(commitSeek, 500);
    }

    private void togglePlay() {
        if (engine == null) return;
        engine.setPlaying(!engine.isPlaying());
        updatePlayButton();
        if (controls.getVisibility() == VISIBLE) scheduleHideControls();
    }

    private void updatePlayButton() {
        boolean playing = engine != null && engine.isPlaying();
        playButton.setText(playing ? loc("⏸  إيقاف مؤقت", "⏸  Pause")
            : loc("▶  تشغيل", "▶  Play"));
    }

    private boolean isSeries() {
        return seriesKey != null && !seriesKey.isEmpty();
    }

    /**
     * Shows the pending target rather than the engine position, so the bar and clock follow
     * presses before the seek commits.
     */
    private void updateProgress() {
        if (engine == null) return;
        long duration = engine.duration();
        long position = pendingSeek >= 0 ? pendingSeek : engine.position();
        seekView.set(duration > 0 ? position / (float) duration : 0);
        timeText.setText(duration > 0 ? clock(position) + " / " + clock(duration) : clock(position));
    }

    /** Opening credits get skipped, and we keep the lesson. */
    private void skipIntro() {
        if (engine == null) return;
        // Jumps to the learned end, or 85 s past the current position when none is stored: from 5
        // s that is 90 s.
        long target = introEnd() > 0 ? introEnd() : engine.position() + DEFAULT_INTRO_SKIP_MS;
        engine.seekTo(target);
        // Only a first guess is stored here; seeks within the next 20 s rewrite it through
        // commitSeek.
        if (introEnd() == 0) saveIntroEnd(target);
        introSkipped = true;
        // Seeks in the next 20 seconds refine the remembered end.
        learnIntroUntil = System.currentTimeMillis() + 20000;
        skipIntro.setVisibility(GONE);
        focus(this);
        Toast.makeText(getContext(),
            loc("تم تخطي المقدمة — عدّل بالأسهم وسنتذكر النهاية لهذا المسلسل",
                "Intro skipped — adjust with ◀/▶ and we'll remember it for this series"),
            Toast.LENGTH_SHORT).show();
    }

    /**
     * 0 means no end has been learned for this series.
     */
    private long introEnd() {
        return prefs.getLong("intro:" + seriesKey, 0);
    }

    private void saveIntroEnd(long endMs) {
        prefs.edit().putLong("intro:" + seriesKey, endMs).apply();
    }

    private final Runnable tick = this::tick;

    /**
     * Reposts itself every 500 ms and stops once the layer is not in full VOD with an engine. It
     * refreshes the controls, offers the skip button and raises the next card.
     */
    private void tick() {
        if (mode != MODE_FULL || live || engine == null) return;
        handler.postDelayed(tick, 500);
        if (controls.getVisibility() == VISIBLE) {
            updateProgress();
            updatePlayButton();
        }
        long position = engine.position();
        long duration = engine.duration();
        // Offer the skip button while still inside the intro: before the
        // learned end, or early in the episode when nothing is learned yet.
        if (isSeries() && !introSkipped && position > 2000) {
            // With a learned end of 90 s, the button shows from 2 s to 87 s. With nothing learned,
            // it shows from 2 s to 180 s.
            boolean intro = introEnd() > 0
                ? position < introEnd() - 3000 && position < 600000
                : position < INTRO_WINDOW_MS;
            if (intro && skipIntro.getVisibility() != VISIBLE
                && nextCard.getVisibility() != VISIBLE) {
                skipIntro.setVisibility(VISIBLE);
                // Focus moves to the button only when no controls or episode panel are up, so a
                // center press skips.
                if (controls.getVisibility() != VISIBLE
                    && episodesPanel.getVisibility() != VISIBLE) {
                    focus(skipIntro);
                }
            } else if (!intro && skipIntro.getVisibility() == VISIBLE) {
                skipIntro.setVisibility(GONE);
            }
        }
        // Needs a series with a next item, an episode over 3 minutes (6 × 30 s), and at most 30 s
        // left. At 44:35 of 45:00, 25 s remain, so the card shows once.
        if (isSeries() && hasNext() && !nextShown && !nextCancelled
            && duration > NEXT_AT_REMAINING_MS * 6
            && position > 0 && duration - position <= NEXT_AT_REMAINING_MS) {
            showNextCard();
        }
    }

    private void showNextCard() {
        nextShown = true;
        countdown = NEXT_COUNTDOWN;
        hideControlsNow();
        controls.setVisibility(GONE);
        skipIntro.setVisibility(GONE);
        nextCard.setVisibility(VISIBLE);
        focus(nextNow);
        countdownTick();
    }

    private final Runnable countdownTick = this::countdownTick;

    /**
     * Stops as soon as the card is hidden. The next item exists because the card opens only when
     * hasNext is true.
     */
    private void countdownTick() {
        if (nextCard.getVisibility() != VISIBLE) return;
        Item next = items.get(index + 1);
        nextText.setText(loc("الحلقة التالية خلال ", "Next episode in ") + countdown
            + "\n" + next.subtitle);
        if (countdown <= 0) {
            playNext();
            return;
        }
        countdown--;
        handler.postDelayed(countdownTick, 1000);
    }

    /**
     * The cancelled flag stops tick from showing the card again for this episode.
     */
    private void cancelNext() {
        nextCancelled = true;
        handler.removeCallbacks(countdownTick);
        nextCard.setVisibility(GONE);
        focus(this);
    }

    // ── Channel and number navigation ─────────────────────────────────

    private void zap(int delta) {
        if (items.size() < 2) return;
        int next = (index + delta + items.size()) % items.size();
        loadIndex(next, 0);
        showInfo();
    }

    /**
     * Keeps the last four digits: typing 1, 2, 3, 4, 5 shows "2345". Each digit restarts the 1.5 s
     * commit delay.
     */
    private void typeDigit(int digit) {
        typed += digit;
        if (typed.length() > 4) typed = typed.substring(typed.length() - 4);
        numberText.setText(typed);
        numberText.setVisibility(VISIBLE);
        handler.removeCallbacks(commitNumber);
        // Jump once typing pauses.
        handler.postDelayed(commitNumber, NUMBER_DELAY_MS);
    }

    private final Runnable commitNumber = this::commitNumber;

    /**
     * Jumps to the first item whose number string is an exact match, so "07" does not find "7".
     * With no match it only hides the number.
     */
    private void commitNumber() {
        String target = typed;
        typed = "";
        numberText.setVisibility(GONE);
        for (int i = 0; i < items.size(); i++) {
            if (target.equals(items.get(i).number)) {
                if (i != index) loadIndex(i, 0);
                showInfo();
                return;
            }
        }
    }

    /** Digit keys 0-9 and the number pad's NUMPAD_0-9. */
    private static int digitOf(int code) {
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            return code - KeyEvent.KEYCODE_0;
        }
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            return code - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }

    /** Moves focus on a directional key press; false for any other key. */
    private boolean moveFocus(int code, boolean down) {
        int direction = 0;
        if (code == KeyEvent.KEYCODE_DPAD_UP) direction = FOCUS_UP;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) direction = FOCUS_DOWN;
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT) direction = FOCUS_LEFT;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) direction = FOCUS_RIGHT;
        if (direction == 0) return false;
        View focused = findFocus();
        if (!down || focused == null) return true;
        View next = focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
        return true;
    }

    // ── Choosers and shared helpers ─────────────────────────────────────

    /**
     * A small modal panel with one button per row. Rows are normal focusable
     * buttons, so the D-pad keeps working.
     */
    private void openChoice(String title, List<String> rows, int selected, View anchor,
        OnChoice listener) {
        handler.removeCallbacks(hideControls);
        choiceTitle.setText(title);
        choiceRows.removeAllViews();
        for (int i = 0; i < rows.size(); i++) {
            final int row = i;
            TextView button = pill(row == selected ? "✓  " + rows.get(i) : rows.get(i), v -> {
                closeChoice();
                listener.pick(row);
            });
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setSelected(i == selected);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.setMargins(0, dp(4), 0, dp(4));
            button.setLayoutParams(lp);
            choiceRows.addView(button);
        }
        choiceReturn = anchor;
        choicePanel.setVisibility(VISIBLE);
        View target = choiceRows.getChildAt(Math.max(0, selected));
        choicePanel.post(() -> focus(target));
    }

    /**
     * Restarts the control hide timer that openChoice cancelled, if the controls are still up.
     */
    private void closeChoice() {
        if (choicePanel.getVisibility() != VISIBLE) return;
        choicePanel.setVisibility(GONE);
        View back = choiceReturn;
        choiceReturn = null;
        // Return focus to the opener if it is still on screen.
        if (back != null && back.isShown()) focus(back);
        else focus(this);
        if (controls.getVisibility() == VISIBLE) scheduleHideControls();
    }

    private interface OnChoice {
        void pick(int row);
    }

    private String loc(String ar, String en) {
        return options.arabic ? ar : en;
    }

    /** Labels made before any Options came: ensureEngine sets them again in the UI language. */
    private final List<Runnable> labels = new ArrayList<>();

    /**
     * Sets the text now and keeps the setter, so ensureEngine can redo it in the current language.
     */
    private TextView label(TextView view, String ar, String en) {
        Runnable set = () -> view.setText(loc(ar, en));
        set.run();
        labels.add(set);
        return view;
    }

    private String aspectLabel() {
        String name;
        if (aspect == 1) name = loc("تمديد", "Stretch");
        else if (aspect == 2) name = loc("تكبير", "Zoom");
        else name = loc("ملاءمة", "Fit");
        return loc("أبعاد الشاشة: ", "Aspect: ") + name;
    }

    /**
     * Cycles 0 → 1 → 2 → 0, saving each step and applying it to the running engine.
     */
    private void cycleAspect() {
        aspect = (aspect + 1) % 3;
        prefs.edit().putInt("aspect", aspect).apply();
        if (engine != null) engine.setAspect(aspect);
        aspectButton.setText(aspectLabel());
        panelAspect.setText(aspectLabel());
    }

    /**
     * Only live streams show a resolution. An empty label, meaning no size is known yet, hides it.
     */
    private void updateQuality() {
        if (engine == null || !live) {
            infoQuality.setVisibility(GONE);
            return;
        }
        String label = resolutionLabel(engine.videoSize());
        infoQuality.setText(label);
        infoQuality.setVisibility(label.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * In Auto mode the pill shows Auto plus the current variant's label when one matched. A manual
     * choice with no matched variant shows the first label.
     */
    private void updateQualityPill() {
        List<Variant> all = variants();
        if (!live || all.size() < 2) {
            panelQuality.setVisibility(GONE);
            return;
        }
        String current = autoQuality
            ? loc("تلقائي", "Auto") + (variant >= 0 ? " · " + all.get(variant).label : "")
            : all.get(Math.max(variant, 0)).label;
        panelQuality.setText(loc("الجودة: ", "Quality: ") + current);
        panelQuality.setVisibility(VISIBLE);
    }

    /**
     * Graded by the shorter edge, so portrait works too: 1920×1080 → FHD, 3840×2160 → 4K, 1280×720
     * → HD, 720×576 → SD.
     */
    private static String resolutionLabel(int[] size) {
        int w = size[0], h = size[1];
        if (w <= 0 || h <= 0) return "";
        int edge = Math.min(w, h);
        String tier = edge >= 2000 ? "4K" : edge >= 1000 ? "FHD" : edge >= 700 ? "HD" : "SD";
        return tier + " (" + w + "×" + h + ")";
    }

    /**
     * 3,725,000 ms gives 3725 s, shown as "1:02:05"; 65,000 ms gives "1:05". Locale.US keeps the
     * digits Western in Arabic.
     */
    private static String clock(long ms) {
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long r = s % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, r);
        return String.format(Locale.US, "%d:%02d", m, r);
    }

    private TextView text(int sp, int color) {
        TextView view = new TextView(getContext());
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Text starts on the layer's start side, so it flips with the Arabic layout.
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return view;
    }

    /**
     * StateListDrawable takes the first state that matches, so focused or pressed beats selected,
     * and the empty state set at the end is the default.
     */
    private TextView pill(String label, View.OnClickListener click) {
        TextView view = text(16, Color.WHITE);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(9), dp(16), dp(9));
        view.setFocusable(true);
        view.setClickable(true);
        view.setSingleLine(true);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, round(BRAND, 10));
        states.addState(new int[] {android.R.attr.state_pressed}, round(BRAND, 10));
        GradientDrawable selected = round(0x33ffffff, 10);
        selected.setStroke(dp(2), BRAND);
        states.addState(new int[] {android.R.attr.state_selected}, selected);
        GradientDrawable idle = round(0xcc0a0a0a, 10);
        idle.setStroke(dp(1), 0x55ffffff);
        states.addState(new int[] {}, idle);
        view.setBackground(states);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.setMargins(dp(5), 0, dp(5), 0);
        view.setLayoutParams(lp);
        view.setOnClickListener(click);
        return view;
    }

    /**
     * Corner radius comes from system display density, not the view's, so this can be static.
     */
    private static GradientDrawable round(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radiusDp * Resources.getSystem().getDisplayMetrics().density);
        return shape;
    }

    /**
     * At density 2, dp(56) is 112 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ── Category channel lists ────────────────────────────────────────

    /** Binds one row view; implemented as a lambda so each screen decides
     *  what the row shows without subclassing an adapter. */
    private interface Binder {
        void bind(Row row, int position);
    }

    /**
     * Gets the adapter position at click time.
     */
    private interface Picker {
        void pick(int position);
    }

    /**
     * Number, logo and name in one line, with a distinct background for the
     * focused row.
     */
    private final class Row extends RecyclerView.ViewHolder {
        final TextView number;
        final ImageView logo;
        final TextView name;
        private boolean playing;

        Row(LinearLayout root) {
            super(root);
            number = (TextView) root.getChildAt(0);
            logo = (ImageView) root.getChildAt(1);
            name = (TextView) root.getChildAt(2);
        }

        /**
         * A focused row has dark text on the brand background. Otherwise the playing row is
         * brand-coloured and the rest are white. Focus listeners set by each binder call this.
         */
        void refresh() {
            boolean focused = itemView.isFocused();
            name.setTextColor(focused ? INK
                : playing ? BRAND : Color.WHITE);
            number.setTextColor(focused ? INK : MUTED);
        }

        void setPlaying(boolean value) {
            playing = value;
            name.setTypeface(value ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            refresh();
        }
    }

    /**
     * The item count is fixed when the adapter is built; each binder reads its own captured list,
     * so a new list means a new adapter.
     */
    private final class RowAdapter extends RecyclerView.Adapter<Row> {
        private final int count;
        private final Binder binder;
        private final Picker picker;

        RowAdapter(int count, Binder binder, Picker picker) {
            this.count = count;
            this.binder = binder;
            this.picker = picker;
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setFocusable(true);
            root.setClickable(true);
            root.setPadding(dp(10), dp(8), dp(10), dp(8));
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_focused}, round(BRAND, 10));
            GradientDrawable selected = round(0x22ffffff, 10);
            selected.setStroke(dp(2), 0x8821c7b7);
            states.addState(new int[] {android.R.attr.state_selected}, selected);
            states.addState(new int[] {}, round(Color.TRANSPARENT, 10));
            root.setBackground(states);
            root.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, dp(60)));

            TextView number = text(16, MUTED);
            number.setGravity(Gravity.CENTER);
            root.addView(number, new LinearLayout.LayoutParams(dp(52), WRAP_CONTENT));

            ImageView logo = new ImageView(context);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(56), dp(40));
            logoLp.setMargins(dp(6), 0, dp(10), 0);
            root.addView(logo, logoLp);

            TextView name = text(18, Color.WHITE);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            root.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            return new Row(root);
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            binder.bind(row, position);
            // Reads the position when the click happens rather than at bind time, and ignores rows
            // that are being removed.
            row.itemView.setOnClickListener(v -> {
                int p = row.getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) picker.pick(p);
            });
        }
    }

    /** Scroll {@code position} into view, then focus its row, or the list
     *  itself when the row is not laid out. */
    private void focusRow(RecyclerView list, int position) {
        // The scroll is posted before focusing so the row is laid out first; if it still is not,
        // the list itself gets focus.
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        layout.scrollToPositionWithOffset(position, dp(160));
        list.post(() -> {
            View holder = layout.findViewByPosition(position);
            if (holder != null) focus(holder);
            else focus(list);
        });
    }

    /** Current programme line in the info strip. */
    private final TextView infoProgram;

    /** Seek bar that works with both D-pad ticks and touch, and reports the
     *  drag on release without flooding the engine. */
    private static final class SeekView extends View {
        interface ScrubListener {
            /** [fraction] of the duration; [commit] is true on release. */
            void onScrub(float fraction, boolean commit);
        }

        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * Drawn position from 0 to 1, set by playback through set() and by the finger while
         * dragging.
         */
        private float fraction;
        private boolean dragging;
        private ScrubListener scrub;

        SeekView(Context context) {
            super(context);
            track.setColor(0x55ffffff);
            fill.setColor(BRAND);
            knob.setColor(Color.WHITE);
            knob.setShadowLayer(4 * context.getResources().getDisplayMetrics().density,
                0, 0, 0x99000000);
            // Shadow layers on drawn shapes are not rendered by hardware acceleration on older
            // Android versions, so this view draws in software.
            setLayerType(LAYER_TYPE_SOFTWARE, knob);
        }

        /**
         * Values outside 0..1 are clamped.
         */
        void set(float value) {
            // Never follow playback while a finger is on the bar.
            if (dragging) {
                return;
            }
            fraction = Math.max(0, Math.min(1, value));
            invalidate();
        }

        void setScrubListener(ScrubListener listener) {
            scrub = listener;
        }

        @Override
        protected void onFocusChanged(boolean gained, int direction, Rect previous) {
            super.onFocusChanged(gained, direction, previous);
            invalidate();
        }

        /**
         * Leaves a 10 dp margin at each end for the knob. At density 2 on a 400 px wide bar:
         * margin 20, track 360, and fraction 0.5 puts the knob at x = 200. Focus or a drag
         * thickens the bar.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            boolean focused = isFocused() || dragging;
            float thickness = (focused ? 8 : 5) * density;
            float y = getHeight() / 2f;
            float margin = 10 * density;
            float width = getWidth() - margin * 2;
            r.set(margin, y - thickness / 2, margin + width, y + thickness / 2);
            canvas.drawRoundRect(r, thickness, thickness, track);
            r.set(margin, y - thickness / 2, margin + width * fraction, y + thickness / 2);
            canvas.drawRoundRect(r, thickness, thickness, fill);
            float cx = margin + width * fraction;
            canvas.drawCircle(cx, y, (focused ? 11 : 8) * density, knob);
        }

        /**
         * A press jumps to the touch point, a move follows it, and release or cancel reports a
         * commit. With margin 20 and track 360, x = 110 gives 90 / 360 = 0.25.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A pager or scroll view would otherwise steal the
                    // gesture the moment horizontal drift is detected.
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // fall through
                case MotionEvent.ACTION_MOVE: {
                    float density = getResources().getDisplayMetrics().density;
                    float margin = 10 * density;
                    // At least 1 px, so a bar not yet laid out never divides by zero.
                    float width = Math.max(1, getWidth() - margin * 2);
                    fraction = Math.max(0, Math.min(1, (event.getX() - margin) / width));
                    invalidate();
                    if (scrub != null) scrub.onScrub(fraction, false);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    dragging = false;
                    float density = getResources().getDisplayMetrics().density;
                    float margin = 10 * density;
                    float width = Math.max(1, getWidth() - margin * 2);
                    fraction = Math.max(0, Math.min(1, (event.getX() - margin) / width));
                    invalidate();
                    if (scrub != null) scrub.onScrub(fraction, true);
                    return true;
                }
            }
            // Other actions, such as extra pointers, go to the default View handling.
            return super.onTouchEvent(event);
        }
    }
}
