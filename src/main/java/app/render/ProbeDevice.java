package app.render;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

public interface ProbeDevice {

    String getLabel(int elementIndex);

    int getCount();

    int[] getAmplitudes();

    int applyFlag(boolean enable);

    double getTemperature();

    int getPriority();

    void setRange(int start, int end);

    int getOffset();

    int getType();

    int getWidth();

    int getIndex();

    int getLength();

    void setCallback(DeviceListener whenFilled);

    void setEnabled(boolean enabled);

    double getScale();

    double getVelocity();

    int getLevel();

    int getChannel();

    float scaleValue(float depth);

    UsbDevice getUsbDevice();

    boolean hasFlag(int flag);

    int readBit(int bit);

    void attachUsbDevice(UsbDevice usbDevice);

    void startScan();

    void reset();

    void setChannel(int channel);

    ArrayList getItems();

    void setOffsetValue(int value);

    String getSerial();

    int getDepth();

    String getModel();

    int[] getFrequencies();

    int[] getData();

    int[] getSamples();

    int getStatus();

    int[] getBuffer();

    int[] getRawValues();

    int[] getCounts();

    int[] getGains();

    int[] getTimes();

    int getMode();

    int[] getLimits();

    int getVersion();

    int getGain();

    int getFrameCount();

    int getFrameRate();

    int getPower();

    void setSamples(int[] gains);

    void setFilter(int filterType);

    void setThreshold(int threshold);

    void setMultiplier(int multiplier);

    void setRate(int rate);

    void setRepeat(int repeat);

    void setFocus(int focus);

    void setPower(int power);

    void setFrequency(int frequency);
}
