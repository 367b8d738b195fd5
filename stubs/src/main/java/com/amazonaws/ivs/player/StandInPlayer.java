// Stand-in for the IVS engine (the MediaPlayer that Player.Factory.create builds), a renderer and
// streaming client whose native library is built for Android devices and cannot load on a JVM.
// It decodes and shows no media: it reads the HLS master playlist at the URI, keeps the state,
// position and settings that a player keeps, and lets a run or a test raise what a live stream
// raises. Callbacks are posted to the main looper, as the real engine delivers them.
package com.amazonaws.ivs.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInPlayer implements Player {
    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Quality> qualities = new LinkedHashSet<>();
    private Quality quality;
    private State state = State.IDLE;
    private boolean released;
    private boolean muted;
    private float volume = 1f;
    private float playbackRate = 1f;
    private boolean autoQualityMode = true;
    private LogLevel logLevel = LogLevel.ERROR;
    private Surface surface;
    // Position and time played up to playingSince (SystemClock uptime), all in milliseconds.
    private long basePosition;
    private long playedMillis;
    private long playingSince;
    private long liveLatency;
    private long bufferedAhead;
    private final Runnable rebufferingEnd = () -> {
        if (state == State.BUFFERING) {
            setState(State.PLAYING);
        }
    };

    @Override
    public void load(Uri uri) {
        String playlist = read(uri);
        if (playlist == null) {
            return;
        }
        qualities.clear();
        try {
            readQualities(playlist.split("\\R"));
        } catch (RuntimeException e) {
            qualities.clear();
        }
        if (qualities.isEmpty()) {
            postError(ErrorSource.MASTER_PLAYLIST, ErrorType.ERROR_INVALID_DATA, 0,
                    "No readable #EXT-X-STREAM-INF in " + uri);
            return;
        }
        quality = qualities.iterator().next();
        Quality loaded = quality;
        setState(State.READY);
        post(listener -> listener.onQualityChanged(loaded));
        post(listener -> listener.onVideoSizeChanged(loaded.getWidth(), loaded.getHeight()));
    }

    @Override
    public void load(Uri uri, String mediaType) {
        // The media type is ignored here, so every URI is read as an HLS master playlist, whereas
        // the real player takes it as the content type of the source.
        load(uri);
    }

    /** Returns the text at the URI, or null once the error that its failure gives is posted. */
    private String read(Uri uri) {
        try {
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                if (file.isFile()) {
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
                postError(ErrorSource.MASTER_PLAYLIST, ErrorType.ERROR_NOT_AVAILABLE, 404, "No file " + file);
            } else if ("http".equals(uri.getScheme())
                    && InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    int status = connection.getResponseCode();
                    if (status == 404 || status == 429) {
                        postError(ErrorSource.MASTER_PLAYLIST, ErrorType.ERROR_NOT_AVAILABLE, status, "HTTP " + status);
                    } else if (status >= 400) {
                        postError(ErrorSource.MASTER_PLAYLIST, ErrorType.ERROR_NETWORK, status, "HTTP " + status);
                    } else {
                        try (InputStream input = connection.getInputStream()) {
                            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } else {
                // Any other scheme, or an http host that is not loopback, fails here, whereas the
                // real player fetches remote streams over the network.
                postError(ErrorSource.MASTER_PLAYLIST, ErrorType.ERROR_NETWORK, 0, "Cannot reach " + uri);
            }
        } catch (IOException e) {
            postError(ErrorSource.MASTER_PLAYLIST, ErrorType.ERROR_NETWORK, 0, e.toString());
        }
        return null;
    }

    /** One quality a #EXT-X-STREAM-INF line, named by its VIDEO group or else the URI after it. */
    private void readQualities(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith(STREAM_INF)) {
                continue;
            }
            Map<String, String> attributes = new HashMap<>();
            Matcher matcher = ATTRIBUTE.matcher(lines[i].substring(STREAM_INF.length()));
            while (matcher.find()) {
                attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
            }
            String name = attributes.get("VIDEO");
            for (int j = i + 1; name == null && j < lines.length; j++) {
                if (!lines[j].isBlank() && !lines[j].startsWith("#")) {
                    name = lines[j].trim();
                }
            }
            String[] resolution = attributes.getOrDefault("RESOLUTION", "0x0").split("x");
            qualities.add(new Quality(name, attributes.getOrDefault("CODECS", ""),
                    Integer.parseInt(attributes.get("BANDWIDTH")),
                    Integer.parseInt(resolution[0]), Integer.parseInt(resolution[1]),
                    Float.parseFloat(attributes.getOrDefault("FRAME-RATE", "0"))));
        }
    }

    @Override
    public void play() {
        if (quality != null && (state == State.READY || state == State.IDLE)) {
            if (state == State.IDLE) {
                // Paused: the engine is ready again before it plays.
                setState(State.READY);
            }
            setState(State.PLAYING);
        }
    }

    @Override
    public void pause() {
        if (state == State.PLAYING || state == State.BUFFERING) {
            setState(State.IDLE);
        }
    }

    @Override
    public void seekTo(long position) {
        long jump = position - getPosition();
        fold();
        basePosition = position;
        liveLatency = Math.max(0, liveLatency - jump);
        bufferedAhead = Math.max(0, bufferedAhead - jump);
        post(listener -> listener.onSeekCompleted(position));
    }

    @Override
    public void setQuality(Quality quality) {
        setQuality(quality, false);
    }

    @Override
    public void setQuality(Quality quality, boolean adaptive) {
        if (qualities.contains(quality)) {
            this.quality = quality;
            autoQualityMode = adaptive;
            post(listener -> listener.onQualityChanged(quality));
            post(listener -> listener.onVideoSizeChanged(quality.getWidth(), quality.getHeight()));
        }
    }

    @Override
    public void release() {
        // The real release frees the native engine; here it only marks the player released and
        // drops queued callbacks and listeners.
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    // What a live stream raises, for a run or a test to drive.

    /** A text metadata cue at the current position. */
    public void raiseCue(String text) {
        long at = getPosition();
        post(listener -> listener.onCue(new TextMetadataCue(at, at, "", text, "")));
    }

    /** BUFFERING and onRebuffering, then PLAYING again after the given time. */
    public void raiseRebuffering(long durationMillis) {
        if (state == State.PLAYING) {
            setState(State.BUFFERING);
            post(Listener::onRebuffering);
            mainHandler.postDelayed(rebufferingEnd, durationMillis);
        }
    }

    public void raiseNetworkUnavailable() {
        post(Listener::onNetworkUnavailable);
    }

    public void raiseError(ErrorType errorType, int code) {
        postError(ErrorSource.SOURCE, errorType, code, "Raised by the stream");
    }

    /** The end of the stream. */
    public void raiseEnded() {
        setState(State.ENDED);
    }

    /** How far the position is behind the live edge, and how much is buffered ahead of it. */
    public void raiseLatency(long liveLatencyMillis, long bufferedAheadMillis) {
        liveLatency = liveLatencyMillis;
        bufferedAhead = bufferedAheadMillis;
    }

    public Surface getSurface() {
        return surface;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    private void setState(State next) {
        fold();
        state = next;
        post(listener -> listener.onStateChanged(next));
    }

    /** Folds the time played since playingSince into the position and the time played. */
    private void fold() {
        long playing = playingMillis();
        basePosition += (long) (playing * playbackRate);
        playedMillis += playing;
        playingSince = SystemClock.uptimeMillis();
    }

    /** How long it has played since playingSince: none unless it is playing. */
    private long playingMillis() {
        return state == State.PLAYING ? SystemClock.uptimeMillis() - playingSince : 0;
    }

    private void postError(String source, ErrorType errorType, int code, String message) {
        PlayerException exception = new PlayerException(source, errorType, code, message);
        post(listener -> listener.onError(exception));
    }

    private void post(Consumer<Listener> callback) {
        mainHandler.post(() -> {
            if (!released) {
                for (Listener listener : new ArrayList<>(listeners)) {
                    callback.accept(listener);
                }
            }
        });
    }

    @Override
    public long getPosition() {
        return basePosition + (long) (playingMillis() * playbackRate);
    }

    @Override
    public long getBufferedPosition() {
        return getPosition() + bufferedAhead;
    }

    @Override
    public long getLiveLatency() {
        return liveLatency;
    }

    @Override
    public Statistics getStatistics() {
        long played = playedMillis + playingMillis();
        Quality current = quality;
        // Frames are worked out from time played and frame rate rather than counted, so 10000 ms
        // at 30 fps reports 300 decoded and 300 rendered.
        int frames = current == null ? 0 : (int) (played * current.getFramerate() / 1000);
        return new Statistics() {
            @Override
            public int getVideoBitRate() {
                return current == null ? 0 : current.getBitrate();
            }

            @Override
            public int getFrameRate() {
                return current == null ? 0 : (int) current.getFramerate();
            }

            @Override
            public int getDecodedFrames() {
                return frames;
            }

            @Override
            public int getRenderedFrames() {
                return frames;
            }

            // Fixed at zero, while the real player counts the frames it drops.
            @Override
            public int getDroppedFrames() {
                return 0;
            }
        };
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public Set<Quality> getQualities() {
        return new LinkedHashSet<>(qualities);
    }

    @Override
    public Quality getQuality() {
        return quality;
    }

    @Override
    public boolean isAutoQualityMode() {
        return autoQualityMode;
    }

    @Override
    public void setAutoQualityMode(boolean enable) {
        autoQualityMode = enable;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public float getPlaybackRate() {
        return playbackRate;
    }

    @Override
    public void setPlaybackRate(float rate) {
        fold();
        playbackRate = rate;
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void setSurface(Surface surface) {
        // The surface is only kept for getSurface and nothing is drawn on it, unlike the real
        // player, which renders video onto it.
        this.surface = surface;
    }

    @Override
    public long getAverageBitrate() {
        return quality == null ? 0 : quality.getBitrate();
    }

    @Override
    public long getBandwidthEstimate() {
        // Echoes the current quality's bitrate, while the real player estimates network
        // throughput.
        return getAverageBitrate();
    }

    // A live stream has no duration, loops never, and the stand-in has no audio session.

    @Override
    public long getDuration() {
        return -1;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public String getVersion() {
        // A fixed string, where the real player reports its SDK version.
        return "stand-in";
    }

    @Override
    public String getSessionId() {
        // Always empty here, while the real player gives an identifier for the playback session.
        return "";
    }

    @Override
    public boolean isLiveLowLatency() {
        // Always true here, whatever the stream, while the real player reports whether the current
        // stream plays in low-latency mode.
        return true;
    }

    // Settings that steer streaming and adaptation, which the stand-in does not do.

    @Override
    public void setLooping(boolean looping) {
    }

    @Override
    public void setAutoInitialBitrate(int bitrate) {
    }

    @Override
    public void setAutoMaxBitrate(int bitrate) {
    }

    @Override
    public void setAutoMaxVideoSize(int width, int height) {
    }

    @Override
    public void setAutoMaxQuality(Quality quality) {
    }

    @Override
    public void setInitialBufferDuration(long duration) {
    }

    @Override
    public void setLiveLowLatencyEnabled(boolean enable) {
    }

    @Override
    public void setRebufferToLive(boolean enable) {
    }

    @Override
    public void setOrigin(String origin) {
    }
}
