// Stand-in for the probe hardware (tests and the start): computes the echo lines a probe would send,
// from the scan format the driver programmed; a few bright reflectors and a pulsating vessel in speckle.
package standin.probe;

final class EchoLines {

    static final int PACKET_SIZE = 1024;
    static final int HEADER_SIZE = 16;

    /** Reflectors: lateral position (0..1 across the lines) and depth in mm. */
    private static final float[][] REFLECTORS = {{0.5f, 15f}, {0.3f, 30f}, {0.7f, 30f}, {0.5f, 45f}, {0.4f, 70f}};
    private static final float LAYER_DEPTH_MM = 6f;
    /** The vessel: lateral centre (0..1), depth of its centre and radius at rest in mm, across a 40 mm wide image. */
    static final float VESSEL_X = 0.5f, VESSEL_DEPTH_MM = 22f, VESSEL_RADIUS_MM = 3f, IMAGE_WIDTH_MM = 40f;
    static final float HEART_PERIOD_S = 0.8f;

    // Scan format (vendor request 0xB9, value 0x0200): first line, line count, rate step, samples.
    volatile int firstLine = 0;
    volatile int lineCount = 64;
    volatile int rateStep = 8;
    volatile int samples = 488;

    void programScanFormat(byte[] format, int length) {
        if (format == null || length < 9) {
            return;
        }
        firstLine = (format[0] & 0xff) | (format[1] & 0xff) << 8;
        lineCount = Math.max(1, (format[2] & 0xff) | (format[3] & 0xff) << 8);
        rateStep = format[4] & 0xff;
        samples = Math.min(PACKET_SIZE - HEADER_SIZE, (format[7] & 0xff) | (format[8] & 0xff) << 8);
    }

    /** Systolic pulse shape over the heart cycle, 0..1 (a peak and a smaller dicrotic wave). */
    static float pulse(double seconds) {
        double phase = (seconds % HEART_PERIOD_S) / HEART_PERIOD_S;
        return (float) (Math.exp(-sq((float) ((phase - 0.15) / 0.07))) + 0.3 * Math.exp(-sq((float) ((phase - 0.38) / 0.06))));
    }

    static float vesselRadius(double seconds) {
        return VESSEL_RADIUS_MM * (1f + 0.12f * pulse(seconds));
    }

    /** Lateral position (0..1) of line {@code line}, counted over all beams (the view area trims both sides). */
    float lateral(int line) {
        int beams = lineCount + 2 * firstLine;
        return beams > 1 ? line / (float) (beams - 1) : 0.5f;
    }

    /** Depth of sample s in mm, at the sample period the driver programmed (rateStep * 10 + 80, 1/1000 us of round trip). */
    float depthOf(int s) {
        return s * (rateStep * 10 + 80) * 1.54f / 2000f;
    }

    /**
     * Writes the echoes of beam {@code line} at time {@code seconds} of frame {@code frame} into
     * packet: {@code index} in bytes 4-5, samples from byte 16.
     */
    void fill(byte[] packet, int index, int line, double seconds, int frame) {
        java.util.Arrays.fill(packet, (byte) 0);
        packet[4] = (byte) index;
        packet[5] = (byte) (index >> 8);
        float lateral = lateral(line);
        float dx = (lateral - VESSEL_X) * IMAGE_WIDTH_MM;
        float radius = vesselRadius(seconds);
        int count = samples;
        for (int s = 0; s < count; s++) {
            float depth = depthOf(s);
            // Speckle is fixed tissue (same per line and sample); a little noise changes per frame.
            float speckle = 0.3f + 1.2f * unit(hash(line * 7919 + s * 104729));
            float value = 110f * (float) Math.exp(-depth / 80f) * speckle + 6f * unit(hash(frame * 31 + line * 977 + s));
            value += 200f * (float) Math.exp(-sq((depth - LAYER_DEPTH_MM) / 0.5f));
            for (float[] r : REFLECTORS) {
                float dz = depth - r[1];
                if (dz > -2f && dz < 2f) {
                    value += 255f * (float) Math.exp(-sq(dz / 0.6f) - sq((lateral - r[0]) / 0.02f));
                }
            }
            // The vessel: dark lumen (blood barely echoes) inside a bright wall that moves with the pulse.
            float distance = (float) Math.hypot(dx, depth - VESSEL_DEPTH_MM);
            if (distance < radius) {
                value *= 0.08f;
            }
            value += 180f * (float) Math.exp(-sq((distance - radius - 0.4f) / 0.35f));
            packet[HEADER_SIZE + s] = (byte) Math.min(255, (int) value);
        }
    }

    static float sq(float v) {
        return v * v;
    }

    static int hash(int v) {
        v ^= v >>> 16;
        v *= 0x45d9f3b;
        v ^= v >>> 16;
        v *= 0x45d9f3b;
        return v ^ (v >>> 16);
    }

    static float unit(int h) {
        return (h & 0xffff) / 65535f;
    }
}
