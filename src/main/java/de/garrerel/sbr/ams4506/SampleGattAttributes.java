/*
 * Holds the UUID strings for the sensor service, its characteristics and the client configuration
 * descriptor. All the service and characteristic UUIDs share the same tail and differ only in
 * their first group.
 */
package de.garrerel.sbr.ams4506;

/**
 * UUIDs of the GATT service, characteristics and descriptor used by the AMS4506 sensor.
 */
public class SampleGattAttributes {

    //Descriptor
    public static String BLE_UUID_DESCRIPTOR_CLIENT_CHAR_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    //SENSOR SERVICE
    public static String AMS4506_SENSOR_SERVICE_UUID = "3190bf01-912b-4d71-b572-82a5fcefefc5";

    //CHARACTERISTICS
    public static String AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE = "31901fff-912b-4d71-b572-82a5fcefefc5";
    /**
     * Sensor readings come by notification on this characteristic, which the client enables by
     * writing the client configuration descriptor above.
     */
    public static String AMS4506_SENSOR_CHAR_UUID_NOTIFY_SENSOR_DATA = "3190afff-912b-4d71-b572-82a5fcefefc5";
    public static String AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE = "31902fff-912b-4d71-b572-82a5fcefefc5";

    public static String AMS4506_BLE_CHAR_UUID_SET_TX_POWER_LEVEL = "3190af03-912b-4d71-b572-82a5fcefefc5";
    public static String AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE = "3190af05-912b-4d71-b572-82a5fcefefc5";

    public static String AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE_BAT = "31909fff-912b-4d71-b572-82a5fcefefc5";

    public static String AMS4506_BLE_CHAR_UUID_SET_AD_INTERVAL = "31903fff-912b-4d71-b572-82a5fcefefc5";
}
