/*
 * Holds fixed scan parameters and packs them into a 7-byte header in buildBytes. That method
 * derives a pattern count from the sample rate and a depth value from the element count. The line
 * step comes from the probe length for probe kind 1, or otherwise from the probe angle and radius
 * through integer square roots, which also give a curve factor. The focus mode then adjusts the
 * steps before everything is bit-packed.
 */
package app.render;

public final class ScanHeader {
	public final int elementCount;
	public final int sampleRate;
	public final ProbeGeometry probe;
	public final int focusMode;
	public final int lineCount;
 
	public ScanHeader(int elements, int sample, int focus, int lines, ProbeGeometry geom) {
		this.elementCount = elements;
		this.sampleRate = sample;
		this.probe = geom;
		this.focusMode = focus; 
		this.lineCount = lines;
	}

	// Packs the scan geometry into a 7-byte header.
	public final byte[] buildBytes() {
		byte[] backing = new byte[7];
		int clockScale = 16000;
		int MaxNumPatternLoaded = this.sampleRate * clockScale / 154;
		int depthMax = this.elementCount / 2 - 1;
		int linesMinus1 = this.lineCount - 1;
		// With fewer than two lines, a non-positive sample rate or a non-positive angle step, all
		// seven bytes stay zero.
		if (linesMinus1 > 0 && this.sampleRate > 0) {
			int lineStep;
			int curveFactor;
			if (this.probe.kind == 1) {
				lineStep = Math.round(this.probe.length / linesMinus1 / 1000.0F * 2.864788E06F / (this.sampleRate * 2));
				curveFactor = 0;
			} else {
				int angleStep = (int) Math.round(this.probe.angle * 180.0F * 1000.0F / 3.141592653589793 / linesMinus1);
				if (angleStep <= 0) {
					return backing;
				}
				int numer4 = Math.round(this.probe.angle / linesMinus1 * this.probe.radius * 1000.0F);
				int arcOffset = this.sampleRate * angleStep * 3142 / 1000 / 180;
				int pathLength = numer4 * 1000000 / 1000000 + arcOffset;
				long radiusTerm = numer4 * 1000L * 180000L * 1000000L / angleStep / 1000000L / 31416L;
				if (radiusTerm > 0L && this.sampleRate > 0) {
					long scaled = Math.round(Math.sqrt(radiusTerm)) * (pathLength * 22917);
					long sample = this.sampleRate;
					lineStep = (int) (scaled / sample / 16000L / Math.round(Math.sqrt(sample * 100L + radiusTerm)));
					curveFactor = (int) Math.round(Math.sqrt(this.sampleRate * 1677721600L / radiusTerm + 16777216L));
				} else {
					lineStep = 0;
					curveFactor = 0;
				}
			}
			int focusStep;
			switch (this.focusMode) {
			case 2:
				focusStep = lineStep * 2;
				break;
			case 3:
				focusStep = (lineStep * 4) / 3;
				break;
			case 4:
				focusStep = (lineStep * 4) / 8;
				lineStep = ((lineStep * 3) * 4) / 8;
				break;
			case 5:
				focusStep = (lineStep * 4) / 5;
				lineStep = (lineStep * 8) / 5;
				break;
			default:
				focusStep = lineStep;
				break;
			}
			// Bit layout from byte 0 upward: 15 bits of pattern count, 3 of depthMax, 9 of
			// focusStep, 9 of lineStep and 15 of curveFactor; higher bits are dropped.
			backing[0] = (byte) (MaxNumPatternLoaded & 255);

			backing[1] = (byte) (((MaxNumPatternLoaded >> 8) & 127) | ((depthMax << 7) & 128));

			backing[2] = (byte) (((depthMax >> 1) & 3) | ((focusStep << 2) & 252));

			backing[3] = (byte) (((focusStep >> 6) & 7) | ((lineStep << 3) & 248));
			
			backing[4] = (byte) (((lineStep >> 5) & 15) | ((curveFactor << 4) & 240));
			
			backing[5] = (byte) ((curveFactor >> 4) & 255);
			
			backing[6] = (byte) ((curveFactor >> 12) & 7);
		}
		return backing;
	}
}
