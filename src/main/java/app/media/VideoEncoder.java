/*
 * Turns the stored frame images of one session record into an MP4 video. encode reads the record's
 * JSON segment config, then pads the segment list and the numerically sorted frame files in step.
 * It reads the stored video size and drives a surface-input AVC encoder: each output sample is
 * written to a muxer, stamped with a time summed from segment durations, while the next frame is
 * drawn onto the input surface. Encoder settings come from the static bitrate and frameRate, while
 * segments and lastPresentationTime hold per-run state. The outcome goes to the listener, cast to
 * RecordHandler, as onEncoded or onEncodingFailed.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.smartlook.sdk.smartlook.util.logging.annotation.LogAspect;
import com.smartlook.sdk.smartlook.util.logging.annotation.LogSeverity;

import core.RenderModes;
import diagnostics.FileLogFormatter;
import files.AppContext;
import files.TextFiles;
import handlers.RecordHandler;
import helpers.CodecSelector;
import logging.WireframeLogger;
import model.RecordInfo;
import prefs.SdkPreferences;
import recording.FrameSegment;
import recording.SegmentParser;
import storage.SessionStorage;
import text.StringBuilders;
import util.JsonLists;
import video.VideoSize;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;

public class VideoEncoder extends EncoderTask {
    public static boolean logEnabled;
    /**
     * Frames per second given to the encoder; this static value is shared by every instance.
     */
    public static int frameRate = 2;
    /**
     * Read once from preferences in the static initializer and passed to the encoder as its
     * bitrate.
     */
    public static int bitrate;
    /**
     * Running presentation time in microseconds. Each segment duration is multiplied by 1000 and
     * added to it, and frame 0 resets it to zero.
     */
    public long lastPresentationTime;
    public String outputPath;
    public String mimeType;
    /**
     * Holds the parsed segments plus padding entries. segments.get(i) supplies the duration for
     * frames[i] in the drain loop, so both are padded the same way.
     */
    public ArrayList<FrameSegment> segments = new ArrayList<>();
    public SessionStorage storage;
    public SdkPreferences callbacks;
    public RecordInfo session;
    /**
     * Cast to RecordHandler whenever a result is reported.
     */
    public EncodingListener listener;

    static {
        String simpleName = VideoEncoder.class.getSimpleName();
        // Assigned before the log call, so the bitrate message, which reads this field, shows the
        // loaded value.
        bitrate = RenderModes.INSTANCE.getPreferences().getVideoBitrate();
        WireframeLogger.debug(LogAspect.VIDEO_ENCODING, simpleName, DeviceTypeProbe.LOG_BITRATE);
    }

    public VideoEncoder(RecordInfo session, EncodingListener listener) {
        RenderModes renderModes = RenderModes.INSTANCE;
        // Storage and preferences are taken from the shared RenderModes instance at construction
        // time.
        this.storage = renderModes.getStorage();
        this.callbacks = renderModes.getPreferences();
        this.session = session;
        this.listener = listener;
    }

    public static Bitmap decodeScaled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int sampleSize;
        if (outHeight <= height && outWidth <= width) {
            sampleSize = 1;
        } else {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;
            // Doubles the sample size while both halved dimensions still exceed the target. A
            // 1080x1920 source with a 270x480 target stops at 2, decoding 540x960 before the exact
            // scale below.
            for (sampleSize = 1; halfHeight / sampleSize > height && halfWidth / sampleSize > width; sampleSize *= 2) {
            }
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        // The decode is already at the target size, so no scaled copy is made.
        if (decoded.getWidth() == width && decoded.getHeight() == height) {
            return decoded;
        }

        // The result is always exactly width by height; the intermediate decode is recycled once
        // it has been copied.
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, false);
        decoded.recycle();
        return scaled;
    }

    @Override
    public void encode() {
        LogAspect aspect = LogAspect.VIDEO_ENCODING;
        WireframeLogger.info(aspect, "a", new EncoderStateMessage(this, 0));
        String sessionId = this.session.sessionId;
        int recordIndex = this.session.recordIndex;
        // A null read result skips all encoding and reports failure at the end of this method.
        File configFile = this.storage.getVideoConfigFile(false, sessionId, recordIndex);
        String config = TextFiles.read(configFile);

        WireframeLogger logger = WireframeLogger.INSTANCE;
        LogAspect storageAspect = LogAspect.STORAGE;
        LogSeverity severity = LogSeverity.VERBOSE;
        // Ordinal 0 logs the call with file details via FileLogFormatter, and ordinal 1 logs the
        // plain call text. Any other ordinal logs nothing.
        int ordinal = logger.resolveLevel(storageAspect, true, severity).ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                String message = StringBuilders.concat("readVideoConfigRaw() called with: ", "sessionId = ", sessionId, ", ", "recordIndex = ")
                        .append(recordIndex).toString();
                if (message != null) {
                    logger.log(storageAspect, severity, "SDKStorageHandler", message);
                }
            }
        } else {
            StringBuilder builder = new StringBuilder();
            logger.log(storageAspect, severity, "SDKStorageHandler",
                    FileLogFormatter.format(configFile, false, 2,
                    StringBuilders.concat("readVideoConfigRaw() called with: ", "sessionId = ", sessionId, ", ", "recordIndex = ")
                    .append(recordIndex).append(", ").append("file = "), builder, ", [logAspect: ", storageAspect, ']'));
        }

        if (config != null) {
            int singleSegment = 0;
            try {
                JSONArray array = new JSONArray(config);
                this.segments.addAll(JsonLists.fromJsonArray(array, SegmentParser.INSTANCE));
                long lastDuration;
                // Unless there is exactly one segment, a duration-5 copy of the first is
                // prepended. Both cases then append a copy of the last with lastDuration, then
                // another with 5. [A100, B200] becomes [A5, A100, B200, B5, B5], and [A300]
                // becomes [A300, A300, A5].
                if (this.segments.size() != 1) {
                    this.segments.add(0, new FrameSegment(this.segments.get(0).fileSuffix, 5L, this.segments.get(0).metadata));
                    lastDuration = 5L;
                } else {
                    singleSegment = 1;
                    lastDuration = this.segments.get(0).duration;
                }

                this.segments.add(new FrameSegment(this.segments.get(this.segments.size() - 1).fileSuffix, lastDuration,
                        this.segments.get(this.segments.size() - 1).metadata));
                this.segments.add(new FrameSegment(this.segments.get(this.segments.size() - 1).fileSuffix, 5L,
                        this.segments.get(this.segments.size() - 1).metadata));
                Iterator<FrameSegment> iterator = this.segments.iterator();
                int segmentIndex = 0;
                while (iterator.hasNext()) {
                    FrameSegment segment = iterator.next();
                    WireframeLogger.verbose(LogAspect.VIDEO_ENCODING, "a", new SegmentMessage(segmentIndex, segment));
                    segmentIndex++;
                }
            } catch (Exception e) {
                // An unreadable or empty segment config is logged; with no segments no frame
                // matches below, and the record is reported as failed.
                WireframeLogger.info(LogAspect.VIDEO_ENCODING, "a", new FailureMessage(e, 0));
            }

            File videoFile = this.storage.getVideoFile(false, this.session.sessionId, this.session.recordIndex);
            // Keeps only frame files whose names end with some segment's suffix. listFiles gives
            // null when the directory can't be listed, and the check below treats that like having
            // no frames.
            File[] files = this.storage.getFramesDir(true, true, this.session.sessionId, this.session.recordIndex).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    boolean matches = false;
                    for (int index = 0; index < VideoEncoder.this.segments.size(); index++) {
                        if (name.endsWith(VideoEncoder.this.segments.get(index).fileSuffix)) {
                            matches = true;
                            break;
                        }
                    }
                    return matches;
                }
            });
            if (files != null && files.length > 0) {
                // Ascending numeric name order is the order in which frames are paired with
                // segments.
                Arrays.sort(files, new FileNameComparator());
                // the first frame is repeated when segments were padded, the last frame is always repeated twice
                int extraFrames = singleSegment != 0 ? 2 : 3;
                // offset is 1 when the first frame is duplicated and 0 otherwise. Two files f1 and
                // f2 with padding give [f1, f1, f2, f2, f2]; one file f1 gives [f1, f1, f1]. Each
                // length matches the padded segment list built from one segment per file.
                int offset = singleSegment ^ 1;
                int frameCount = files.length + extraFrames;
                File[] frames = new File[frameCount];
                if (singleSegment == 0) {
                    frames[0] = files[0];
                }

                for (int index = 0; index < files.length; index++) {
                    frames[index + offset] = files[index];
                }

                frames[files.length + offset] = files[files.length - 1];
                frames[files.length + 1 + offset] = files[files.length - 1];
                WireframeLogger.verbose(LogAspect.VIDEO_ENCODING, "a", new CountMessage(frameCount, 1));

                for (int index = 0; index < frameCount; index++) {
                    File frame = frames[index];
                    WireframeLogger.verbose(LogAspect.VIDEO_ENCODING, "a", new DetailMessage(frame));
                }

                this.outputPath = videoFile.getPath();
                VideoSize.Deserializer deserializer = VideoSize.DESERIALIZER;
                SharedPreferences sharedPreferences = AppContext.INSTANCE.getApp().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
                String storedSize = sharedPreferences.getString("SDK_VIDEO_SIZE", "");
                MediaCodec codec = null;
                // The deserializer runs only for a non-empty stored string; a missing value and an
                // empty one both give null.
                VideoSize videoSize = (VideoSize) (storedSize == null || storedSize.length() == 0 ? null : deserializer.deserialize(storedSize));
                // No size has been stored yet, so there is nothing to encode at.
                if (videoSize == null) {
                    ((RecordHandler) this.listener).onEncodingFailed(this.session);
                    return;
                }
                int width = videoSize.width;
                int height = videoSize.height;
                String videoPath = this.outputPath;
                this.mimeType = "video/avc";
                // mimeType is AVC either way. codecName stays null when no codec is selected,
                // which reports failure inside the try before anything is created.
                MediaCodecInfo codecInfo = CodecSelector.selectCodec(1);
                String codecName;
                if (codecInfo != null) {
                    this.mimeType = "video/avc";
                    codecName = codecInfo.getName();
                } else {
                    codecName = null;
                }

                WireframeLogger.verbose(LogAspect.VIDEO_ENCODING, "a", new TextMessage(codecName, 0));
                MediaMuxer muxer = null;
                Surface surface = null;
                boolean codecStarted = false;
                boolean muxerStarted = false;
                Exception failure;
                try {
                    if (codecName == null) {
                        ((RecordHandler) this.listener).onEncodingFailed(this.session);
                        return;
                    }

                    MediaFormat format = MediaFormat.createVideoFormat(this.mimeType, width, height);
                    // The muxer is created before the codec, so if codec creation throws, the
                    // cleanup path still releases the muxer.
                    muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    codec = MediaCodec.createByCodecName(codecName);
                    // A frame-rate of 2 and an i-frame-interval of 10 seconds ask for a sync frame
                    // about every 20 frames. The Surface color format matches drawing frames onto
                    // the input surface.
                    format.setInteger("bitrate", bitrate);
                    format.setInteger("frame-rate", frameRate);
                    format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger("i-frame-interval", 10);
                    // The encode flag configures an encoder. Its input surface must be created
                    // after configure and before start.
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    surface = codec.createInputSurface();
                    codec.start();
                    // Lets the cleanup path call stop only on a codec that has started.
                    codecStarted = true;

                    ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Drawing frame 0 before the loop gives the encoder input to produce its first
                    // output from.
                    Bitmap firstBitmap = decodeScaled(frames[0].getPath(), width, height);
                    Canvas firstCanvas = surface.lockCanvas(new Rect(0, 0, width, height));
                    firstCanvas.drawBitmap(firstBitmap, 0.0F, 0.0F, new Paint());
                    surface.unlockCanvasAndPost(firstCanvas);
                    boolean finished = false;
                    int frameIndex = 0;
                    // Stays -1 until the output format arrives and the track is added.
                    int trackIndex = -1;

                    while (!finished) {
                        // The timeout is 10,000 microseconds, that is 10 ms; a try-again result
                        // simply polls again.
                        int bufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
                        if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            WireframeLogger.verbose(LogAspect.VIDEO_ENCODING, "a", PollMessages.TRY_AGAIN);
                            continue;
                        }

                        if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // Refetched so that buffer indexes returned later refer to the current
                            // array.
                            outputBuffers = codec.getOutputBuffers();
                            WireframeLogger.verbose(LogAspect.VIDEO_ENCODING, "a", ContextQueryTask.LOG_BUFFERS_CHANGED);
                            continue;
                        }

                        // The format is expected once. It adds the track and starts the muxer,
                        // which must happen before any sample is written; a second change throws
                        // into the cleanup path.
                        if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            if (muxerStarted) {
                                throw new RuntimeException("format changed twice");
                            }

                            trackIndex = muxer.addTrack(codec.getOutputFormat());
                            muxer.start();
                            muxerStarted = true;
                            continue;
                        }

                        if (bufferIndex < 0) {
                            throw new RuntimeException("unexpected result from encoder.dequeueOutputBuffer: " + bufferIndex);
                        }

                        ByteBuffer buffer = outputBuffers[bufferIndex];
                        if (buffer == null) {
                            throw new RuntimeException("encoderOutputBuffer " + bufferIndex + " was null");
                        }

                        // The codec config flag marks codec config data. Its size is zeroed so it
                        // isn't written as a sample; the muxer takes that data from the format
                        // given to addTrack.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            WireframeLogger.verbose(LogAspect.VIDEO_ENCODING, "a", RateLimitedTask.LOG_CODEC_CONFIG);
                            bufferInfo.size = 0;
                        }

                        if (bufferInfo.size != 0) {
                            if (!muxerStarted) {
                                throw new RuntimeException("muxer hasn't started");
                            }

                            if (trackIndex == -1) {
                                throw new RuntimeException("video track not set yet");
                            }

                            // Each non-empty sample is stamped from frameIndex, and the frame at
                            // that index is drawn as the next input. With padded durations [5,
                            // 100, 200, 5, 5], the stamps are 0, 100000, 300000, 305000 and
                            // 310000.
                            if (frameIndex < frameCount) {
                                String path = frames[frameIndex].getPath();
                                LogAspect encodingAspect = LogAspect.VIDEO_ENCODING;
                                WireframeLogger.verbose(encodingAspect, "a", new TextMessage(path, 1));
                                long presentationTime = 0L;
                                // Frame 0 resets the running time, so each run starts at zero.
                                if (frameIndex == 0) {
                                    this.lastPresentationTime = 0L;
                                } else {
                                    presentationTime = this.segments.get(frameIndex).duration * 1000L + this.lastPresentationTime;
                                    this.lastPresentationTime = presentationTime;
                                }

                                WireframeLogger.verbose(encodingAspect, "a", new TimestampMessage(frameIndex, presentationTime));
                                bufferInfo.presentationTimeUs = presentationTime;
                                Bitmap bitmap = decodeScaled(frames[frameIndex].getPath(), width, height);
                                Canvas canvas = surface.lockCanvas(new Rect(0, 0, width, height));
                                Paint paint = new Paint();
                                canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
                                surface.unlockCanvasAndPost(canvas);
                                WireframeLogger.verbose(encodingAspect, "a", new DetailMessage(bufferInfo));
                                muxer.writeSampleData(trackIndex, buffer, bufferInfo);
                                frameIndex++;
                            } else {
                                // all frames written: draw the last one again and stop
                                Bitmap lastBitmap = decodeScaled(frames[frameIndex - 1].getPath(), width, height);
                                Canvas lastCanvas = surface.lockCanvas(new Rect(0, 0, width, height));
                                lastCanvas.drawBitmap(lastBitmap, 0.0F, 0.0F, new Paint());
                                surface.unlockCanvasAndPost(lastCanvas);
                                // This last sample is not written to the muxer; its buffer is
                                // released below like the others.
                                this.lastPresentationTime += 5L;
                                finished = true;
                            }
                        }

                        // Every dequeued data buffer goes back to the codec, written or not; false
                        // means it isn't rendered to a surface.
                        codec.releaseOutputBuffer(bufferIndex, false);
                    }

                    // On the normal teardown path the muxer is stopped only if it started, and
                    // everything is released before success is reported.
                    codec.stop();
                    codec.release();
                    if (muxerStarted) {
                        muxer.stop();
                    }

                    muxer.release();
                    surface.release();
                    WireframeLogger.info(LogAspect.VIDEO_ENCODING, "a", new EncoderStateMessage(this, 2));
                    ((RecordHandler) this.listener).onEncoded(this.session);
                    return;
                } catch (Exception e) {
                    // Any exception above, including the RuntimeExceptions thrown for bad encoder
                    // states, lands here for cleanup.
                    failure = e;
                }

                WireframeLogger.info(LogAspect.VIDEO_ENCODING, "a", new FailureMessage(failure, 0));
                // The started flags skip stop for objects that never started. Failures from stop,
                // and from the muxer's release, are swallowed so the later releases and the
                // failure report still run.
                if (codec != null) {
                    if (codecStarted) {
                        try {
                            codec.stop();
                        } catch (IllegalStateException e) {
                        }
                    }

                    codec.release();
                }

                if (muxer != null) {
                    if (muxerStarted) {
                        try {
                            muxer.stop();
                        } catch (IllegalStateException e) {
                        }
                    }

                    try {
                        muxer.release();
                    } catch (Exception e) {
                    }
                }

                if (surface != null) {
                    surface.release();
                }

                WireframeLogger.info(LogAspect.VIDEO_ENCODING, "a", new EncoderStateMessage(this, 3));
                ((RecordHandler) this.listener).onEncodingFailed(this.session);
            } else {
                ((RecordHandler) this.listener).onEncodingFailed(this.session);
            }

        } else {
            // Reached when the segment config file couldn't be read.
            WireframeLogger.info(aspect, "a", new EncoderStateMessage(this, 1));
            ((RecordHandler) this.listener).onEncodingFailed(this.session);
        }
    }
}
