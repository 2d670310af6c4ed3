/*
 * Lists pairing modes, each tagged with a fixed integer type code.
 */
package com.tuya.smart.deviceconfig.constant;

public enum ConfigModeEnum {
    EZ(1),
    AP(2),
    ZIGSUB(3),
    QC(4),
    NB(5),
    GPRS(6),
    BT(7),
    WN(8),
    SUB433(9),
    QRCODE(10),
    QC_NO_WIFI(11),
    BLE(100),
    BLE_WIFI(101),
    MESH_GW(102);

    int type;


    ConfigModeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Linear search over all values; it returns null for a code with no mode, such as 0 or 12.
     */
    public static ConfigModeEnum getFromType(int type) {
        for (ConfigModeEnum value : ConfigModeEnum.values()) {
            if (value.getType() == type) {
                return value;
            }
        }
        return null;
    }
}
