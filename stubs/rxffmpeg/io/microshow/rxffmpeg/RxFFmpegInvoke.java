package io.microshow.rxffmpeg;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Stand-in for RxFFmpeg's runner (the io.microshow rxffmpeg library wraps a native FFmpeg, which
 * is not served). It carries out the stream-copy commands the app builds with Android's own
 * MediaExtractor and MediaMuxer: a cut ("-ss S -t D -i in ... out"), a join ("-f concat -i list
 * ... out", the list in ffmpeg's "file 'path'" form) and, for every other command (video filters,
 * overlays, audio mixes: FFmpeg's filter engine is not rebuilt), a copy of the first input into the
 * output. The output is the last argument. Progress goes out in percent, on the main thread.
 */
public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Flowable<Integer> runCommandRxJava(final String[] command) {
        return Flowable.create((FlowableEmitter<Integer> emitter) -> {
            try {
                run(command, emitter);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void run(String[] args, FlowableEmitter<Integer> emitter) throws IOException {
        long startUs = 0, durationUs = -1;
        boolean concat = false;
        List<String> inputs = new ArrayList<>();
        for (int i = 1; i < args.length - 1; i++) {
            if ("-ss".equals(args[i])) startUs = (long) (Math.abs(Double.parseDouble(args[++i])) * 1000000);
            else if ("-t".equals(args[i])) durationUs = (long) (Double.parseDouble(args[++i]) * 1000000);
            else if ("-f".equals(args[i])) concat = "concat".equals(args[++i]);
            else if ("-i".equals(args[i])) inputs.add(args[++i]);
        }
        if (inputs.isEmpty()) throw new IOException("no input");
        String output = args[args.length - 1];
        List<String> parts = new ArrayList<>();
        if (concat) {
            try (BufferedReader reader = new BufferedReader(new FileReader(inputs.get(0)))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("file ")) parts.add(line.substring(5).replace("'", "").trim());
                }
            }
        } else {
            // Filters and overlays are not applied: the main (video) input goes through unchanged.
            parts.add(inputs.size() > 1 && isAudioOnly(inputs.get(0)) ? inputs.get(1) : inputs.get(0));
        }
        new File(output).delete();
        MediaMuxer muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int[] trackMap = null;
        long offsetUs = 0;
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int p = 0; p < parts.size(); p++) {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(parts.get(p));
            if (trackMap == null) {
                trackMap = new int[extractor.getTrackCount()];
                for (int t = 0; t < trackMap.length; t++) trackMap[t] = muxer.addTrack(extractor.getTrackFormat(t));
                muxer.start();
            }
            long partEndUs = 0;
            for (int t = 0; t < Math.min(trackMap.length, extractor.getTrackCount()); t++) {
                extractor.selectTrack(t);
            }
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long firstUs = -1;
            for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance()) {
                long timeUs = extractor.getSampleTime();
                if (firstUs < 0) firstUs = timeUs;
                if (durationUs >= 0 && timeUs - firstUs > durationUs) break;
                int track = extractor.getSampleTrackIndex();
                if (track >= trackMap.length) continue;
                info.set(0, size, offsetUs + timeUs - firstUs,
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(trackMap[track], buffer, info);
                partEndUs = Math.max(partEndUs, timeUs - firstUs);
            }
            extractor.release();
            offsetUs += partEndUs + 1;
            emitter.onNext((p + 1) * 100 / parts.size());
        }
        muxer.stop();
        muxer.release();
    }

    private static boolean isAudioOnly(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int t = 0; t < extractor.getTrackCount(); t++) {
                String mime = extractor.getTrackFormat(t).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            extractor.release();
        }
    }
}
