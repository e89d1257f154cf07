// Stand-in for the probe hardware (tests and the start): the B/M/PW probe's scan configuration and the
// PW records it sends, the Doppler sound and spectrum of the pulsatile flow in the vessel as the
// programmed sample volume sees it.
package standin.probe;

final class DopplerRecords {

    static final int RECORD_SIZE = 504;
    private static final int SAMPLES = 62;
    private static final int SPECTRUM_OFFSET = 248;
    private static final int BINS = 256;
    /** Beam-to-flow angle of 60 degrees, speed of sound in cm/s. */
    private static final double COS_ANGLE = 0.5, SOUND_SPEED = 154000;

    // Scan configuration (vendor request 0xB9, value 0x0100) as MicrUsDevice lays it out: mode, PW
    // gate size and start (mm), M line, PW line, PW line rate (lines/s), PW transmit frequency (kHz),
    // wall filter cut-offs (Hz): the spectrum shows the Doppler shifts between them.
    volatile int mode = 1, gateSize = 1, gateStart, mLine, pwLine, lineRate = 100, frequencyKhz = 5000;
    volatile int wallLow, wallHigh = Integer.MAX_VALUE;

    private final double[] phases = new double[5];
    private int sampleCount;

    void programScanConfig(byte[] config, int length) {
        if (config == null || length < 12) {
            return;
        }
        mode = config[0] & 0xff;
        gateSize = Math.max(1, config[1] & 0xff);
        gateStart = u16(config, 2);
        mLine = u16(config, 4);
        pwLine = u16(config, 6);
        lineRate = Math.max(1, u16(config, 8));
        frequencyKhz = u16(config, 10);
        if (length >= 16) {
            wallLow = u16(config, 12);
            wallHigh = u16(config, 14);
        }
    }

    /** Share of the sample volume, on the line at lateral position 0..1, that lies in the lumen. */
    float gateInLumen(float lateral, double seconds) {
        float dx = (lateral - EchoLines.VESSEL_X) * EchoLines.IMAGE_WIDTH_MM;
        float radius = EchoLines.vesselRadius(seconds);
        if (Math.abs(dx) >= radius) {
            return 0f;
        }
        float half = (float) Math.sqrt(radius * radius - dx * dx);
        int start = gateStart;
        int size = gateSize;
        float overlap = Math.min(start + size, EchoLines.VESSEL_DEPTH_MM + half) - Math.max(start, EchoLines.VESSEL_DEPTH_MM - half);
        return Math.max(0f, overlap) / size;
    }

    /**
     * Writes the record of time {@code seconds} at offset: 62 stereo 16-bit samples at the PRF
     * (forward flow left, reverse right; the right channel starts at +124), then 256 spectrum bytes
     * at +248 with zero shift at bin 128.
     */
    void fill(byte[] packet, int offset, float lateral, double seconds) {
        double prf = SAMPLES * (double) lineRate;
        double velocity = 20 + 70 * EchoLines.pulse(seconds);
        double shift = 2 * velocity * frequencyKhz * 1000.0 * COS_ANGLE / SOUND_SPEED;
        float amplitude = gateInLumen(lateral, seconds);
        for (int s = 0; s < SAMPLES; s++, sampleCount++) {
            double forward = 0;
            for (int j = 0; j < phases.length; j++) {
                // Laminar flow: the sample volume holds speeds from 60 to 100 % of the peak.
                phases[j] = (phases[j] + 2 * Math.PI * shift * (0.6 + 0.1 * j) / prf) % (2 * Math.PI);
                forward += Math.sin(phases[j]);
            }
            put16(packet, offset + 2 * s, (int) (amplitude * 5000 * forward + noise(sampleCount, 300)));
            put16(packet, offset + 124 + 2 * s, (int) noise(~sampleCount, 300));
        }
        for (int k = 0; k < BINS; k++) {
            packet[offset + SPECTRUM_OFFSET + k] = (byte) (8 + noise(sampleCount * 31 + k, 16));
        }
        for (double f = Math.max(0.6 * shift, wallLow); f <= Math.min(shift, wallHigh); f += prf / BINS) {
            int bin = Math.floorMod(BINS / 2 + (int) Math.round(f / prf * BINS), BINS);
            int speckle = (int) (150 + 90 * EchoLines.unit(EchoLines.hash(sampleCount * 7 + bin)));
            packet[offset + SPECTRUM_OFFSET + bin] = (byte) Math.min(255, 16 + amplitude * speckle);
        }
    }

    private static float noise(int seed, int span) {
        return span * (EchoLines.unit(EchoLines.hash(seed)) - 0.5f);
    }

    private static int u16(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8;
    }

    private static void put16(byte[] buffer, int offset, int value) {
        value = Math.max(-32768, Math.min(32767, value));
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }
}
