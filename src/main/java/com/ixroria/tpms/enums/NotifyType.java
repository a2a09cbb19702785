/*
 * Lists connection states and data read or write events as named constants.
 */
package com.ixroria.tpms.enums;

public enum NotifyType {

    ConnectSuccess,

    Connecting,

    ConnectFail,

    ConnectLost,

    DataWrite,

    DataRead,

    BonedDeviceFound,
}
