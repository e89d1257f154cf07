/*
 * Collects knot arrays and scalar settings through setters and turns the knots into two kinds of
 * lookup data. buildCurveBytes interpolates xKnots against yKnots into 512 bytes of interleaved
 * (value, index) pairs for indices 0..255. buildCurvePairs pads the firstChannel/secondChannel
 * points to run from 0 to at least 16000, samples them at fixed amplitude steps, and turns each
 * interpolated value into a byte clamped to 0..132. It returns at most 32 (amplitude, byte) pairs.
 * Each build method returns null unless its two arrays are set and equal in length, so the setters
 * must run first.
 */
package app.render;

import android.util.Pair;
import android.util.Range;

import java.util.ArrayList;

public final class ColorCurveBuilder {
	
	/**
	 * These are stored by their setters only; neither build method reads them.
	 */
	public int stepCount = 0;
	public int maxValue = 0;
	public int minValue = 0;
	public int rangeStart = 0;
	public int rangeEnd = 0;
	
	public int[] xKnots = null;
	public int[] yKnots = null;
	public int[] firstChannel = null;
	public int[] secondChannel = null;
	public int sampleCount = 0;
	
	public byte tagA = (byte) 68;
	public byte tagB = (byte) 86;
	public byte tagC = (byte) 92;
	
	public ColorCurveBuilder() {
	}

	// Interpolates linearly between the knots and stores (value, index) byte pairs for indices 0..255.
	public final byte[] buildCurveBytes() {
		if (this.xKnots == null || this.yKnots == null || this.xKnots.length != this.yKnots.length) {
			return null;
		}
		int nKnots = this.xKnots.length;
		int nBytes = 512;
		byte[] curveBytes = new byte[nBytes];
		for (int ik = 0; ik < nKnots; ik++) { 
				int x0 = this.xKnots[ik];
				int y0 = this.yKnots[ik];
				int x1;
				int y1;
				 
				// The last knot's value is held flat from its x through index 255, because x1 =
				// 256 is exclusive.
				if (ik == nKnots - 1) { 
					x1 = 256; 
					y1 = y0;
				} else {
					x1 = this.xKnots[ik + 1];
					y1 = this.yKnots[ik + 1];
				}

				int dx = x1 - x0;
				// A segment with equal x values is skipped, and one whose x decreases has an empty
				// loop, so its indices keep zero bytes. Example: knots x {0,128}, y {0,255} give
				// slope 255/128, so index 64 gets round(127.5) = 128.
				if (dx != 0) {
					float slope = (float) (y1 - y0) / dx;
					float y = y0;
					for (int x = x0; x < x1; x++) {
						int i7 = x * 2;
						curveBytes[i7 + 1] = (byte) (x & 0xff);
						curveBytes[i7] = (byte) (Math.round(y) & 0xff);
						y += slope;
					}
				} 
			}
		return curveBytes;
	}

	// Samples the knot curve at steps of about 516.129 up to 32 entries, mapping each value to a clamped byte.
	public final ArrayList buildCurvePairs() {
		int pcols = 132; 
		int pitems = 32; 
		int minima = 0; 
		
		int i;
		int i2;

		if (this.firstChannel == null || this.secondChannel == null || this.firstChannel.length != this.secondChannel.length) {
			return null;
		}
		int nKnots = this.firstChannel.length;
		ArrayList curvePairs = new ArrayList();
		// The list is padded so it starts at x = 0 and reaches x = 16000, with the first and last
		// y values repeated as flat ends.
		if (this.firstChannel[0] != 0) {
			   curvePairs.add(new Pair(Integer.valueOf(0), Integer.valueOf(this.secondChannel[0])));
		    } 
		for (i = 0; i < nKnots; i++) { 
			curvePairs.add(new Pair(Integer.valueOf(this.firstChannel[i]), Integer.valueOf(this.secondChannel[i])));
		}
		if (this.firstChannel[nKnots - 1] < 16000) {
			curvePairs.add(new Pair(Integer.valueOf(16000), Integer.valueOf(this.secondChannel[nKnots - 1]))); 
		} 
		int curveCount = curvePairs.size();
		ArrayList colorTable = new ArrayList();
		Range<Integer> range = new Range<>(minima, pcols);
		int lastAmplitude = 0;
		i = minima;
		// lastAmplitude carries the current sample position across segments and i counts samples,
		// so positions are round(i * 516.129): 0, 516, 1032 and so on.
		for (i2 = 0; i2 < curveCount - 1 && colorTable.size() != pitems; i2++) {
			Pair pairLeft = (Pair) curvePairs.get(i2);
			Pair pairRight = (Pair) curvePairs.get(i2 + 1);
			int xLeft = ((Integer) pairLeft.first).intValue();
			int xRight = ((Integer) pairRight.first).intValue();
			int yLeft = ((Integer) pairLeft.second).intValue();
			int yRight = ((Integer) pairRight.second).intValue();

			int ranger = xRight - xLeft;
			if (ranger != 0) {
				float slope = ((float) (yRight - yLeft)) / ((float) ranger);

				for (; lastAmplitude >= xLeft && lastAmplitude < xRight; lastAmplitude = Math.round(((float) i) * 516.129f)) {
					int outputVal = Math.round((((float) (lastAmplitude - xLeft)) * slope) + ((float) yLeft));
					// Example: a value of 2000 gives ((1000 * 6) / 250 + 1) / 2 = 12, and 1000
					// gives 0; values far enough below 1000 go negative and clamp to 0.
					outputVal = ((((outputVal - 1000) * 6) / 250) + 1) / 2;
					outputVal = range.clamp(Integer.valueOf(outputVal)).intValue();
					colorTable.add(new Pair(Integer.valueOf(lastAmplitude), Byte.valueOf((byte) outputVal)));
					// Breaking here also ends the outer loop, whose condition checks the same
					// size.
					if (colorTable.size() == pitems) {
						break;
					}
					i++;
				}
			}
		}
		// Example: with points spanning 0..16000, samples i = 0..30 reach 15484, and i = 31 rounds
		// to 16000, which lies outside the last half-open segment. That gives 31 entries, so the
		// final padded point is appended as the 32nd.
		if (colorTable.size() == 31) {
			Pair temp = (Pair) curvePairs.get(curveCount - 1);
			int lastVal = ((((((Integer) temp.second).intValue() - 1000) * 6) / 250) + 1) / 2;
			lastVal = range.clamp(Integer.valueOf(lastVal)).intValue();
			colorTable.add(new Pair((Integer) temp.first, Byte.valueOf((byte) lastVal)));		
		}   
		return colorTable;
	}
	
	public final void setSampleCount(int samples) {
		this.sampleCount = samples;
	}

	public final void setXKnots(int[] xArr) {
		this.xKnots = xArr;
	}

	public final void setMaxValue(int max) {
		this.maxValue = max;
	}

	public final void setYKnots(int[] yArr) {
		this.yKnots = yArr;
	}

	public final void setMinValue(int min) {
		this.minValue = min;
	}

	public final void setFirstChannel(int[] firstArr) {
		this.firstChannel = firstArr;
	}

	public final void setStepCount(int steps) {
		this.stepCount = steps;
	}

	public final void setSecondChannel(int[] secondArr) {
		this.secondChannel = secondArr;
	}

	public final void setRangeStart(int start) {
		this.rangeStart = start;
	}

	public final void setRangeEnd(int end) {
		this.rangeEnd = end;
	}
}
