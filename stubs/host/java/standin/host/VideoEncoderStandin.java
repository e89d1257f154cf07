// Stand-in for the platform's H.264 video encoder (tests and the start): Robolectric has no codecs.
package standin.host;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * A "video/avc" encoder for Robolectric's MediaCodec: each input frame (NV12, up to 1000 x 1000
 * pixels) becomes one output sample, a header (magic "EWVF", the configured frame rate, raw length,
 * compressed length, all little-endian ints) followed by the frame compressed with Deflater. The
 * muxer writes the samples one after the other, so a file holds its frames in that form.
 */
public final class VideoEncoderStandin implements ShadowMediaCodec.CodecConfig.Codec {
    public static final int MAGIC = 0x45575646;
    public static final int HEADER_BYTES = 16;
    private static final int MAX_FRAME_BYTES = 1000 * 1000 * 3 / 2;
    private int frameRate;

    private VideoEncoderStandin() {
    }

    /** Registers the encoder with Robolectric's MediaCodec (again in each test: codecs are reset). */
    public static void register() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(MAX_FRAME_BYTES,
                HEADER_BYTES + MAX_FRAME_BYTES + MAX_FRAME_BYTES / 1000 + 64, new VideoEncoderStandin()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // Only the frame rate is read, and bit rate, I-frame interval and colour format are
        // ignored, while a real AVC encoder shapes its output by them.
        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE, 0);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining()) {
            return;
        }
        byte[] frame = new byte[in.remaining()];
        in.get(frame);
        Deflater deflater = new Deflater();
        deflater.setInput(frame);
        deflater.finish();
        byte[] packed = new byte[out.remaining() - HEADER_BYTES];
        int length = deflater.deflate(packed);
        deflater.end();
        out.order(ByteOrder.LITTLE_ENDIAN).putInt(MAGIC).putInt(frameRate).putInt(frame.length).putInt(length).put(packed, 0, length);
    }
}
