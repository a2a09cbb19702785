package com.ixroria.tpms.bean;

/**
 * A Bluetooth device as the scan screen and MyBTService keep it. Two are the same device when
 * their addresses match.
 */
public class MyBtDevice {
    public String address;
    public String name;
    public boolean isBLe;
    public int bondState;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MyBtDevice)) {
            return false;
        }
        String other = ((MyBtDevice) o).address;
        return address == null ? other == null : address.equals(other);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
