/*
 * Bridges a web page in a WebView to a Media3 ExoPlayer drawn underneath it. The page calls the
 * @JavascriptInterface methods, and each one hops to the main thread through onMain. The player's
 * listener and a 250 ms ticker report state back to the page by evaluating window.__flixNative
 * calls. start() builds a fresh player, PlayerView and separate subtitle layer from a JSON
 * request, inserts them below the WebView and makes the WebView transparent; release() undoes all
 * of that. audioRefs and textRefs map the page's flat track indexes to track positions; they are
 * rebuilt on every tracks change and read by select().
 */
package global.flix.app;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayer {

    private final Activity activity;
    private final FrameLayout root;
    private final WebView web;
    /**
     * Bridge calls arrive off the main thread, so every player, view and WebView access is posted
     * to this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    private PlayerView view;
    /**
     * Each entry is {group index, track index} into the player's current track groups, and its
     * list position is the index the page saw in the last "tracks" event.
     */
    private final List<int[]> audioRefs = new ArrayList<>();
    private final List<int[]> textRefs = new ArrayList<>();
    /**
     * Makes "loadedmetadata" fire only at the first STATE_READY of each load; start() resets it.
     */
    private boolean announcedReady;
    private SubtitleView subView;

    NativePlayer(Activity activity, FrameLayout root, WebView web) {
        this.activity = activity;
        this.root = root;
        this.web = web;
    }

    /**
     * True from start() until release(), including while paused or ended.
     */
    boolean active() { return player != null; }

    boolean playing() { return player != null && player.isPlaying(); }

    void redraw() {
        // Seeking to the current position makes the player render a frame again without changing
        // the playback time.
        if (player != null) player.seekTo(player.getCurrentPosition());
    }

    private void onMain(Runnable r) { main.post(r); }

    // Send an event to the web app (player code listens for window.__flixNative).
    private void emit(String type, JSONObject data) {
        // The && guard means nothing runs when the page has no handler; for example emit("pause",
        // {"t":3}) evaluates window.__flixNative&&window.__flixNative("pause",{"t":3}).
        String script = "window.__flixNative&&window.__flixNative(" + JSONObject.quote(type) + "," +
            (data == null ? "null" : data.toString()) + ")";
        // evaluateJavascript is posted because it must run on the WebView's thread, and emit is
        // also called from listener code.
        onMain(() -> web.evaluateJavascript(script, null));
    }

    @JavascriptInterface
    public void load(final String json) {
        onMain(() -> {
            try {
                // Bad JSON or a missing "url" lands here and reaches the page as an "error" event
                // instead of being thrown back into JavaScript.
                start(new JSONObject(json));
            } catch (Exception e) { emit("error", err(e.getMessage())); }
        });
    }

    @JavascriptInterface public void play()  { onMain(() -> { if (player != null) player.play(); }); }
    @JavascriptInterface public void pause() { onMain(() -> { if (player != null) player.pause(); }); }
    @JavascriptInterface public void seek(final double sec) {
        // Seconds become milliseconds by truncation: 12.3456 becomes 12345.
        onMain(() -> { if (player != null) player.seekTo((long) (sec * 1000)); });
    }
    @JavascriptInterface public void rate(final double r) {
        onMain(() -> { if (player != null) player.setPlaybackParameters(new PlaybackParameters((float) r)); });
    }
    @JavascriptInterface public void volume(final double v) {
        onMain(() -> { if (player != null) player.setVolume((float) v); });
    }
    @JavascriptInterface public void stop() { onMain(this::release); }

    @JavascriptInterface
    public void pip() {
        onMain(() -> {
            if (activity instanceof MainActivity) ((MainActivity) activity).enterPip(aspect());
        });
    }

    @JavascriptInterface
    public boolean canPip() { return MainActivity.pipSupported(activity); }

    /**
     * index is a position in the "text" array from the last tracks event; an out-of-range value
     * turns subtitles off.
     */
    @JavascriptInterface public void text(final int index) { onMain(() -> select(C.TRACK_TYPE_TEXT, textRefs, index)); }
    @JavascriptInterface public void audio(final int index) { onMain(() -> select(C.TRACK_TYPE_AUDIO, audioRefs, index)); }

    private void start(JSONObject o) throws Exception {
        // Releasing first means a second load replaces the previous player and views instead of
        // stacking another pair into root.
        release();
        announcedReady = false;
        String ua = o.optString("ua", "FLIX");
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent(ua)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(30000);
        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(activity)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true);

        // Passing true to setAudioAttributes makes the player manage audio focus; the noisy flag
        // pauses playback when audio output becomes noisy, such as headphones being unplugged.
        player = new ExoPlayer.Builder(activity, renderers)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build();
        // Subtitles start off; select() enables the text track once the page picks one.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
            .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());

        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(o.getString("url")));
        // Setting the MIME type explicitly selects the HLS source whatever the URL looks like.
        if (o.optBoolean("hls")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        JSONArray subs = o.optJSONArray("subs");
        if (subs != null) {
            List<MediaItem.SubtitleConfiguration> sc = new ArrayList<>();
            for (int i = 0; i < subs.length(); i++) {
                JSONObject s = subs.getJSONObject(i);
                // Every external subtitle is treated as WebVTT; a missing lang or label becomes
                // null rather than an empty string.
                sc.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(s.getString("url")))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(s.optString("lang", null))
                    .setLabel(s.optString("label", null))
                    .build());
            }
            item.setSubtitleConfigurations(sc);
        }

        view = new PlayerView(activity);
        view.setUseController(false);            // the web app owns all controls
        view.setShutterBackgroundColor(Color.BLACK);
        view.setBackgroundColor(Color.BLACK);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setKeepScreenOn(true);
        view.setFocusable(false);
        // Hide the PlayerView's built-in subtitle view; cues are drawn by our own layer.
        if (view.getSubtitleView() != null) view.getSubtitleView().setVisibility(View.GONE);

        // Our own subtitle layer, on top of the video.
        subView = new SubtitleView(activity);
        // White text on a semi-transparent black box; fixed sizes below also override any sizes
        // that come from the subtitle files.
        subView.setStyle(new CaptionStyleCompat(Color.WHITE, 0xBF000000, Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, null));
        subView.setApplyEmbeddedStyles(false);
        subView.setApplyEmbeddedFontSizes(false);
        // The size is in dp and does not follow the video size: 28 on TV, 18 elsewhere.
        subView.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, MainActivity.isTv(activity) ? 28 : 18);
        subView.setBottomPaddingFraction(0.13f);
        // Horizontal inset of 5% of the screen width on each side; on a 1920-pixel-wide screen
        // that is 96 px.
        int inset = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.05f);
        subView.setPadding(inset, 0, inset, 0);

        view.setPlayer(player);
        // Indexes 0 and 1 put the video and subtitles beneath the existing children, so the page
        // stays on top, and the transparent WebView background lets the video show through it.
        root.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(subView, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(Color.TRANSPARENT);

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // At the first ready state the page receives "loadedmetadata" and then "canplay";
                // later ready states send only "canplay".
                if (state == Player.STATE_READY && !announcedReady) {
                    announcedReady = true;
                    emit("loadedmetadata", status());
                }
                if (state == Player.STATE_BUFFERING) emit("waiting", status());
                if (state == Player.STATE_READY)     emit("canplay", status());
                // A final "timeupdate" goes out before "ended" so the page sees the end position
                // first.
                if (state == Player.STATE_ENDED)     { emit("timeupdate", status()); emit("ended", status()); }
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // isPlaying also turns false during buffering, so a stall sends "pause" as well as
                // "waiting".
                emit(isPlaying ? "playing" : "pause", status());
            }
            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
                if (ready) emit("play", status());
            }
            @Override public void onVideoSizeChanged(VideoSize vs) { emit("resize", status()); }
            // Rebuilding the track list here keeps audioRefs and textRefs in step with the indexes
            // the page receives.
            @Override public void onTracksChanged(Tracks tracks)   { emit("tracks", trackList(tracks)); }
            @Override public void onCues(androidx.media3.common.text.CueGroup cueGroup) {
                // Cues go to the separate layer after positioning is stripped, because the
                // PlayerView's own subtitle view is hidden.
                if (subView != null) subView.setCues(stripPositioning(cueGroup.cues));
            }
            @Override public void onPlayerError(PlaybackException error) {
                emit("error", err(error.getErrorCodeName() + (error.getMessage() == null ? "" : ": " + error.getMessage())));
            }
        });

        // The start offset is in seconds: 90.5 becomes 90500 ms.
        player.setMediaItem(item.build(), (long) (o.optDouble("start", 0) * 1000));
        player.prepare();
        // Playback starts automatically unless "autoplay" is explicitly false.
        player.setPlayWhenReady(o.optBoolean("autoplay", true));
        // Starts the periodic "timeupdate" loop; release() cancels it.
        main.postDelayed(ticker, 250);
    }

    // Strip cue positioning so every text cue is laid out at the bottom of our layer.
    private static List<androidx.media3.common.text.Cue> stripPositioning(List<androidx.media3.common.text.Cue> in) {
        // Cues without text, such as bitmap cues, pass through unchanged. Text cues lose their
        // line, position, size, anchors and vertical type, so SubtitleView falls back to its
        // default bottom placement with the padding set in start().
        List<androidx.media3.common.text.Cue> out = new ArrayList<>(in.size());
        for (androidx.media3.common.text.Cue c : in) {
            if (c.text == null) { out.add(c); continue; }
            out.add(c.buildUpon()
                .setLine(androidx.media3.common.text.Cue.DIMEN_UNSET, androidx.media3.common.text.Cue.TYPE_UNSET)
                .setLineAnchor(androidx.media3.common.text.Cue.TYPE_UNSET)
                .setPosition(androidx.media3.common.text.Cue.DIMEN_UNSET)
                .setPositionAnchor(androidx.media3.common.text.Cue.TYPE_UNSET)
                .setSize(androidx.media3.common.text.Cue.DIMEN_UNSET)
                .setVerticalType(androidx.media3.common.text.Cue.TYPE_UNSET)
                .build());
        }
        return out;
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Once the player is released the ticker stops rescheduling itself.
            if (player == null) return;
            emit("timeupdate", status());
            main.postDelayed(this, 250);
        }
    };

    void release() {
        // The ticker is removed first so no "timeupdate" is posted for a player that is being torn
        // down.
        main.removeCallbacks(ticker);
        if (player != null) { player.release(); player = null; }
        if (view != null)   { root.removeView(view); view = null; }
        if (subView != null){ root.removeView(subView); subView = null; }
        audioRefs.clear(); textRefs.clear();
        // Restores the opaque WebView background that start() made transparent.
        web.setBackgroundColor(Color.BLACK);
    }

    /**
     * Pauses only; the player and its views stay in place so playback can resume.
     */
    void background() { if (player != null) player.pause(); }

    private float aspect() {
        // Falls back to 16:9 when there is no player or the size is not known yet; 1280x720 gives
        // about 1.78.
        if (player == null) return 16f / 9f;
        VideoSize v = player.getVideoSize();
        if (v.width > 0 && v.height > 0) return v.width / (float) v.height;
        return 16f / 9f;
    }

    private JSONObject status() {
        JSONObject o = new JSONObject();
        try {
            // Without a player the page receives an empty object.
            if (player == null) return o;
            long d = player.getDuration();
            o.put("t", player.getCurrentPosition() / 1000.0);
            // An unknown duration (C.TIME_UNSET) is reported as 0.
            o.put("d", d == C.TIME_UNSET ? 0 : d / 1000.0);
            // Based on playWhenReady rather than isPlaying, so buffering does not count as paused.
            o.put("paused", !player.getPlayWhenReady());
            o.put("ended", player.getPlaybackState() == Player.STATE_ENDED);
            o.put("buffered", player.getBufferedPosition() / 1000.0);
            VideoSize v = player.getVideoSize();
            o.put("w", v.width);
            o.put("h", v.height);
        } catch (Exception ignore) {}
        return o;
    }

    private static JSONObject err(String m) {
        JSONObject o = new JSONObject();
        // A null message becomes the generic text so the page always has something to show.
        try { o.put("message", m == null ? "The video could not be played." : m); } catch (Exception ignore) {}
        return o;
    }

    // --- tracks ------------------------------------------------------------

    private JSONObject trackList(Tracks tracks) {
        // Only supported audio and text tracks are listed, numbered in group order. For example,
        // groups [video, audio with 2 tracks, text with 1 track] give audioRefs [[1,0],[1,1]] and
        // textRefs [[2,0]]. audioOn and textOn stay -1 when nothing is selected.
        audioRefs.clear(); textRefs.clear();
        JSONArray audio = new JSONArray();
        JSONArray text = new JSONArray();
        int audioOn = -1, textOn = -1;
        List<Tracks.Group> groups = tracks.getGroups();
        for (int gi = 0; gi < groups.size(); gi++) {
            Tracks.Group g = groups.get(gi);
            int type = g.getType();
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
            for (int ti = 0; ti < g.length; ti++) {
                if (!g.isTrackSupported(ti)) continue;
                Format f = g.getTrackFormat(ti);
                JSONObject o = new JSONObject();
                try {
                    o.put("lang", f.language == null ? "" : f.language);
                    // The label falls back to the language code, then to an empty string.
                    o.put("label", f.label != null ? f.label : (f.language != null ? f.language : ""));
                    if (type == C.TRACK_TYPE_AUDIO) o.put("channels", f.channelCount);
                } catch (Exception ignore) {}
                if (type == C.TRACK_TYPE_AUDIO) {
                    if (g.isTrackSelected(ti)) audioOn = audio.length();
                    audio.put(o); audioRefs.add(new int[]{gi, ti});
                } else {
                    if (g.isTrackSelected(ti)) textOn = text.length();
                    text.put(o); textRefs.add(new int[]{gi, ti});
                }
            }
        }
        JSONObject out = new JSONObject();
        try {
            out.put("audio", audio); out.put("text", text);
            out.put("audioOn", audioOn); out.put("textOn", textOn);
        } catch (Exception ignore) {}
        return out;
    }

    private void select(int type, List<int[]> refs, int index) {
        if (player == null) return;
        // An out-of-range index disables text, but for audio it changes nothing.
        if (index < 0 || index >= refs.size()) {
            if (type == C.TRACK_TYPE_TEXT) {        // out-of-range index = subtitles off
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            }
            return;
        }
        int[] r = refs.get(index);
        // The stored group index is only meaningful while the current track groups match the last
        // "tracks" event.
        Tracks tracks = player.getCurrentTracks();
        Tracks.Group group = tracks.getGroups().get(r[0]);
        // Re-enables the type, which start() disabled for text, and replaces any earlier override
        // for that type with this one track.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), r[1]))
            .build());
    }
}
