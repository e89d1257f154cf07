/*
 * Declares the contract for a USB-attached probe: lifecycle (initialize with a UsbDevice,
 * releaseDevice), freeze and mode control, and imaging settings. Most adjustable settings come as
 * a current-value getter, a setter and an int[] of values, for example getGain, setGain and
 * getGainValues; setRegion and setFilter have no getter.
 */
package app.render;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

public interface ProbeDevice {

    String getProbeName(int code);

    int getLinesDensity();

    int[] getDynamicRangeValues();

    int getProbeCode(boolean refresh);

    double getScanAngle();

    int getElementCount();

    void setRegion(int first, int second);

    int getProductId();

    int getSamplesPerLine();

    int getNumBeams();

    int getChannelCount();

    int getFrameHeaderSize();

    void setListener(DeviceListener listener);

    void freezeRun(boolean freeze);

    double getPitch();

    double getDepthExact();

    int getVendorId();

    int getFocus();

    float getDepthMargin(float depth);

    UsbDevice getDevice();

    boolean supportsMode(int mode);

    int getCalibrationValue(int index);

    void initialize(UsbDevice device);

    void releaseDevice();

    void clearDataList();

    void setViewArea(int value);

    /**
     * Returns a raw ArrayList, so the contract fixes no element type.
     */
    ArrayList getDataList();

    void setMode(int mode);

    String getProbeSerialNumber();

    int getDepth();

    String getProductName();

    int[] getFrequencyValues();

    int[] getGainValues();

    int[] getLinesDensityValues();

    int getFrequency();

    int[] getDepthValues();

    int[] getTgcValues();

    int[] getPowerValues();

    int[] getViewAreaValues();

    int[] getTgcArray();

    int getMode();

    int[] getFocusValues();

    int getViewArea();

    int getGain();

    int getProbeType();

    int getDynamicRange();

    int getPower();

    void setTgc(int[] values);

    void setFilter(int filterType);

    void setGain(int value);

    void setDynamicRange(int value);

    void setLinesDensity(int value);

    void setDepth(int value);

    void setFocus(int focus);

    void setPower(int power);

    void setFrequency(int frequency);
}
