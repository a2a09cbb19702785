package com.ixroria.tpms.component;

public class Constant {

    /** Indexes 0 kPa, 1 psi, 2 bar, as the settings store pressure_unit. */
    public static final String[] PRESSURE_UNITS = {"kPa", "psi", "bar"};
    /** Indexes 0 C, 1 F, as the settings store temperature_unit. */
    public static final String[] TEMPERATURE_UNITS = {"\u00B0C", "\u00B0F"};

    /** Tyre codes FL, FR, RL, RR, as tyre data and learning frames carry them. */
    public static final byte[] TIRE_NUMS = {0x00, 0x01, 0x10, 0x11};

    /**
     * Frames to the receiver, 55 AA 06 FUNC V CHECK, CHECK = XOR of the bytes before it. The
     * function codes 05, 06 and 07 are used by no other frame.
     */
    public static class TX {
        /** 07: the receiver answers with one 55 AA 07 N I1 I2 I3 frame per tyre. */
        public static final byte[] QUERY_TIRE_ID = {0x55, (byte) 0xAA, 0x06, 0x07, 0x00, (byte) 0xFE};
        /** 06: stop learning a sensor. */
        public static final byte[] QUIT_STUDY = {0x55, (byte) 0xAA, 0x06, 0x06, 0x00, (byte) 0xFF};
        /** 05: the receiver answers 55 AA 0A 20 01 FL FR RL RR CHECK, volts in tenths. */
        public static final byte[] QUERY_SENSOR_VOLTAGE = {0x55, (byte) 0xAA, 0x06, 0x05, 0x00, (byte) 0xFC};
    }
}
