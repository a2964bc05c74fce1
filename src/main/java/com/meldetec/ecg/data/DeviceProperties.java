/*
 * Holds a fixed table of ADC hardware profiles, each with a voltage range and a number of ADC
 * steps, and looks them up by device id.
 */
package com.meldetec.ecg.data;

public class DeviceProperties
{
    private int deviceId;

    private float voltageRange;

    private int adcStepRange;

    private String description;

    private DeviceProperties(int deviceId,
                             float voltageRange,
                             int adcStepRange,
                             String description)
    {
        this.deviceId = deviceId;
        this.voltageRange = voltageRange;
        this.adcStepRange = adcStepRange;
        this.description = description;
    }

    /**
     * The device id equals the array position, so entries must stay in id order. Ids outside 0 to
     * 2 make the getters throw ArrayIndexOutOfBoundsException.
     */
    private static final DeviceProperties[] DEVICE_LIST = new DeviceProperties[]
            {
                    new DeviceProperties(0, 5, 1024,
                            "First Arduino Nano prototype: 5.0V range, 10-bit ADC"
                    ), new DeviceProperties(1, 3.3f, 65536,
                    "Teensy prototype with 16-bit ADC and 3.3V range."
            ), new DeviceProperties(2, 3.3f, 1024,
                    "Second Arduino Nano prototype: 10-bit ADC, 3.3V range, improved " +
                            "passband performance."
            ),
            };

    public static float getVoltageRange(int deviceId)
    {
        return DEVICE_LIST[deviceId].voltageRange;
    }

    public static int getAdcStepRange(int deviceId)
    {
        // The step count is the number of ADC codes: 1024 for the 10-bit boards and 65536 for the
        // 16-bit one.
        return DEVICE_LIST[deviceId].adcStepRange;
    }
}
