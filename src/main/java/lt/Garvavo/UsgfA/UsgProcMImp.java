/*
 * Builds a scrolling M image from successive input lines. Each processFrameData call splits the
 * input into lines of beams samples and resamples each line onto the output height by linear
 * interpolation. It then applies the rejection stretch, writes the line into the column at a
 * wrapping cursor and passes the whole grey buffer with the lut tables to native ApplyColorMapM.
 * The contrast, brightness, gamma and negative setters and setReferenceColorMap rebuild the lut
 * tables from the ref tables. The field defaults give the geometry until setScanConversionParams
 * is called.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

import java.util.Arrays;

@SuppressWarnings("unused")
public class UsgProcMImp implements UsgProcM {
	/**
	 * Runs once at class initialisation, so the native library behind ApplyColorMapM is loaded
	 * before any instance can call it.
	 */
	static
    {
		System.loadLibrary("UsgProcImpLib");
    } 
	
	native public void ApplyColorMapM(byte[] imData, byte[] alpha, int imSize, byte[] imRGB,
            byte[] colorMapR, byte[] colorMapG, byte[] colorMapB);
	
	
	public int pixelsSize = 0;
	public byte []pixelsGray = null;
	public byte []alphas = null;
	public int rejectionThreshold = 5;
	public int outputSize_pt = 512;
	public int outputDepth_pt = 512;
	public float hardwareDepth_mm = 50.5f;
	public float hardwareTime = 2.0f;
	public int beams = 884;
	public int currentBeamPos = 0;
	public UsgProcMCallback callbackObject = null;
	public byte lutR[] = new byte[256];
	public byte lutG[] = new byte[256];
	public byte lutB[] = new byte[256];
	public byte refR[] = new byte[256];
	public byte refG[] = new byte[256];
	public byte refB[] = new byte[256];
	public int gammaCur = 100;
	public int contrastCur = 0;
	public int brightnessCur = 0;
	public int negativeCur = 0;
	
	@Keep
	public UsgProcMImp()
	{
		try
		{
			refR = new byte[256];
			refG = new byte[256];
			refB = new byte[256];
			for(int i=0;i<256;i++)
			{
				refR[i]=(byte)(i & 0xff);
				refG[i]=(byte)(i & 0xff);
				refB[i]=(byte)(i & 0xff);
				
			}
			lutR=Arrays.copyOf(refR, 256);
			lutG=Arrays.copyOf(refG, 256);
			lutB=Arrays.copyOf(refB, 256);
		}
		catch (Exception e) 
		{
			this.logException("UsgProcMImp", e, UsgProcMCallback.ID_LOG_ERROR);
		}
	}
	
	
	/**
	 * Reads the callback once so the null check and the call use the same reference, and swallows
	 * any Exception the callback throws.
	 */
	public final void logException(String method, Exception e, int status) 
	{
		try
		{
			UsgProcMCallback c = this.callbackObject;
			if ((c != null)) c.onUsgProcMLogWriteException(method, e, status);
		}
		catch (Exception e2) {}
	}
	
	public final void ApplyGammaContrastBrightnessNegative()
	{
		try {
			int i=0;
			double resContr=0.0;
			int[] Line = new int[refR.length];
			// a is an angle in degrees: contrast 0 gives 45, whose tangent 1 makes the curve rise
			// by 255 over the range; -100 gives 0, a flat line at c.
			double a=((contrastCur*45.0) / 100.0) + 45.0;
			// b is the exponent: gamma 100 gives 1, and gamma 200 gives 0.5, which lifts level 64
			// to 128.
			double b=100.0 / gammaCur;
			// c is the offset: brightness 100 adds round(127.5) = 128.
			double c=Math.round((brightnessCur*255.0) / 200.0);
			double dS=0.0;
			for (i = 0; i < Line.length; i ++)
			{
				dS=i/255.0;

				resContr=c+(255.0*Math.tan(Math.toRadians(a)))*Math.pow(dS,b);

				// With all defaults Line[i] = i, so the lut tables equal the ref tables.
				if(negativeCur>=1) resContr=255.0-resContr;
				int doubleinteger=(int)Math.round(resContr);
				if(doubleinteger<0) doubleinteger=0;
				if(doubleinteger>255) doubleinteger=255;
				Line[i] =doubleinteger;
			}
			for (i=0;i<refR.length;i++)
			{
				lutR[i]=(byte) (Line[refR[i]&0xff]&0xff);
				lutG[i]=(byte) (Line[refG[i]&0xff]&0xff);
				lutB[i]=(byte) (Line[refB[i]&0xff]&0xff);
			}
		}
		catch (Exception e) 
		{
			this.logException("UsgProcMImp.ApplyGammaContrastBrightnessNegative", e, UsgProcMCallback.ID_LOG_ERROR);
		}
	}
	

	@Override
	public void setCallback(UsgProcMCallback callback) 
	{
		this.callbackObject = callback;
	}

	
	@Override
	public void setScanConversionParams(int probeType, int imageMode,
			float depthMm, float timeS, 
			int grays, int beams, 
			int displayWidth, int displayHeight)
	{
		this.hardwareDepth_mm = depthMm;
		this.hardwareTime =timeS;
		this.beams = beams;
		this.outputSize_pt = displayWidth;
		// Keeps the cursor inside a narrower row: if the width shrinks from 600 to 400 with the
		// cursor at 450, drawing restarts at column 0.
		if (this.currentBeamPos >= displayWidth) this.currentBeamPos = 0;
		this.outputDepth_pt = displayHeight;
	}
	
	
	@Override
	public void setRejection(int value) 
	{
		if(value > 32) value = 32;
		if(value < 0) value = 0;
		this.rejectionThreshold = value;
	}

	@Override
	public int getRejection() 
	{
		return this.rejectionThreshold;
	}

	@Override
	public int[] getRejectionValues()
	{
		int [] res = new int[33];
		
		for(int i=0; i<res.length; i++)
		{
			res[i]=i;
		}
		
		return res;
	}
	

	@Override
	public void setContrast(int value)
	{
		this.contrastCur = value;
		this.ApplyGammaContrastBrightnessNegative();
	}
	
	@Override
	public int getContrast()
	{
		return this.contrastCur;
	}
	
	@Override
	public void setBrightness(int value) 
	{
		this.brightnessCur = value;
		this.ApplyGammaContrastBrightnessNegative();
	}

	@Override
	public int getBrightness()
	{
		return this.brightnessCur;
	}

	@Override
	public void setGamma(int value)
	{
		this.gammaCur = value;
		this.ApplyGammaContrastBrightnessNegative();
	}
	
	@Override
	public int getGamma()
	{
		return this.gammaCur;
	}
	
	@Override
	public void setNegative(int value)
	{
		this.negativeCur = value;
		this.ApplyGammaContrastBrightnessNegative();
	}

	@Override
	public int getNegative()
	{
		return this.negativeCur;
	}

	@Override
	public void setReferenceColorMap(byte[] r, byte[] g, byte[] b)
	{

		try {
			// All three tables are sized from r, but never below 256 entries. A shorter map is
			// zero-padded by copyOf, and a null argument throws and is logged.
			int RGBLength=Math.max(r.length, 256);
			refR=Arrays.copyOf(r, RGBLength);
			refG=Arrays.copyOf(g, RGBLength);
			refB=Arrays.copyOf(b, RGBLength);
			// The lut tables are resized along with ref because
			// ApplyGammaContrastBrightnessNegative writes one lut entry per ref entry.
			lutR=Arrays.copyOf(refR, RGBLength);
			lutG=Arrays.copyOf(refG, RGBLength);
			lutB=Arrays.copyOf(refB, RGBLength);
			this.ApplyGammaContrastBrightnessNegative();
		}
		catch (Exception e) 
		{
			this.logException("UsgProcMImp.setReferenceColorMap", e, UsgProcMCallback.ID_LOG_ERROR);
		}
	}
	
	
	@Override
	public int getOutputProbeCenterXPt() {
		return 0;
	}

	@Override
	public int getOutputProbeCenterYPt() {
		return 0;
	}

	@Override
	public double getOutputDepthPt() 
	{
		return this.outputDepth_pt;
	}

	@Override
	public double getOutputDepthMm() 
	{
		return this.hardwareDepth_mm;
	}

	@Override
	public double getOutputTimePt() 
	{
		return this.outputSize_pt;
	}

	@Override
	public double getOutputTimeS() 
	{
		return this.hardwareTime;
	}

	@Override
	public double getOutputResolutionX() 
	{
		double res = 1.0;
		// Points per second, 1.0 when the time is not positive: 512 points over 2.0 s gives 256.
		if(this.hardwareTime > 0) res = (double) this.outputSize_pt/this.hardwareTime;
		return res;
	}

	@Override
	public double getOutputResolutionY()
	{
		double res = 1.0;
		if(this.hardwareDepth_mm > 0) res = (double) this.outputDepth_pt/this.hardwareDepth_mm;
		return res;
	}
	

	@Override
	public void processFrameData(byte[] inData, byte[] outData)
	{
		if(outData == null) return;
		try
		{
			if(this.beams <=0 ) return;
			int imSize = this.outputSize_pt*this.outputDepth_pt;
			// New buffers start zeroed, so a size change drops every column drawn so far.
			if(this.pixelsSize !=imSize)
			{
				this.pixelsSize = imSize;
				this.pixelsGray = new byte[this.pixelsSize];
				this.alphas = new byte[this.pixelsSize];
			}
			
			int DRCur = this.rejectionThreshold;
			
			// With rejection 5, levels up to 5 become 0, levels from 250 become 255, and the rest
			// are stretched by 255*1024/245 = 1065, so 100 becomes (95*1065)>>10 = 98. The clamp
			// at 32 keeps the divisor positive.
			int diMaxCur = 255 - DRCur;
			// stretch factor for the remaining range, 10-bit fixed point
			int delCoefCur = (255 * 1024) / (diMaxCur - DRCur);
			
			int val = 0;
			int depth = inData.length/this.beams;
			float bm = 0;
			int beamPos1 = 0;
			int beamPos2 = 0;
			float m1 = 0.0f;
			float m2 = 0.0f;
			
			for(int i=0; i<depth;i++)
			{
				for(int j=0; j<this.outputDepth_pt;j++)
				{
					// image is stored row by row; each input line fills one column
					int t = this.outputSize_pt * j + currentBeamPos;
					// Maps row 0 to sample 0 and the last row to sample beams-1: with 884 samples
					// and 512 rows, row 1 falls at 1.728, between samples 1 and 2.
					bm = (float) j * (this.beams-1) / (this.outputDepth_pt-1);
					
					beamPos1 = (int) Math.floor(bm);
					if(beamPos1>=this.beams) 
					{
						beamPos1 = this.beams-1;
					}
			
					beamPos2 = beamPos1 + 1;
					if(beamPos2>=this.beams)
					{
						beamPos2 = this.beams-1;
					}
			
					m1 = Math.abs(bm - beamPos1);
					m2 = Math.abs(bm - beamPos2);
			
					// Weights favour the nearer sample: at 1.728, sample 2 gets 0.728 and sample 1
					// gets 0.272. The sum is 0 only at bm = beams-1, where both positions clamp to
					// that sample, which is then used directly.
					if((m1+m2) != 0.0)
					{
						val = (int) Math.round((m2*(inData[beamPos1+i*this.beams]&0xff) + m1*(inData[beamPos2+i*this.beams]&0xff) ) / (m1+m2));
					}
					else
					{
						val = (inData[beamPos2+i*this.beams]&0xff);
					}
					
					if (val > 255)
					{ 
						pixelsGray[t]=(byte) 255;
					}
					else
					{
						if (rejectionThreshold > 0)
						{
							if (val <= rejectionThreshold)
							{
								pixelsGray[t]=(byte) 0;
							}
							else if (val >= diMaxCur)
							{
								pixelsGray[t]=(byte) 255;
							}
							else
							{
								pixelsGray[t]=(byte) (((val-DRCur) * delCoefCur) >> 10);
							}
						}
						else
						{
							pixelsGray[t]=(byte) val;
						}
					}
				}
				
				// After the last column the cursor returns to 0, so new lines overwrite the oldest
				// columns from the left.
				currentBeamPos = currentBeamPos + 1;
				if(currentBeamPos >= this.outputSize_pt)
				{
					currentBeamPos = 0;
				}
			}
			
			// Every pixel gets alpha 1 on each call, and the whole accumulated image, not only the
			// new columns, is colour mapped into outData.
			Arrays.fill(alphas, (byte)1);
			
			this.ApplyColorMapM(pixelsGray, alphas, this.pixelsSize, outData, lutR, lutG, lutB);
		}
		catch (Exception e) 
		{
			this.logException("UsgProcMImp.processFrameData", e, UsgProcMCallback.ID_LOG_ERROR);
		}
	}

	@Override
	public void resetFrameData() 
	{
		// Blanks the image and restarts at column 0; buffer sizes and lut tables are kept.
		if (this.pixelsGray != null) Arrays.fill(pixelsGray, (byte)0);
		this.currentBeamPos = 0;
	}
}
