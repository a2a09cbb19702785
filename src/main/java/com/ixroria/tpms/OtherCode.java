package com.ixroria.tpms;

import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.Constant;

public class OtherCode {

    /**
     * Standalone entry point that prints the check byte for QUERY_SENSOR_VOLTAGE as hex.
     */
    public static void main(String[] args) {
        byte b = CommUtil.getCheckByte(Constant.TX.QUERY_SENSOR_VOLTAGE, 0, 4);
        byte[] bytes = new byte[]{b};
        String hex = CommUtil.bytesToHexString(bytes);
        System.out.println(hex);
    }

}
