package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import de.garrerel.sbr.ams4506.SampleGattAttributes;

/**
 * Stand-in for an AMS4506 sensor, a device these machines lack. It plays the sensor on
 * Robolectric's Bluetooth shadows: it advertises the raw record the app decodes, and it is the
 * GATT peer of services.BleConnectionService. It is no model of the sensor's firmware: it sends
 * only the values it is given.
 */
public class StandInSensor {

    /** Service data key of the advertisement: the 16-bit UUID 0x0000 on the Bluetooth base UUID. */
    private static final byte[] SERVICE_DATA_UUID = {0x00, 0x00};

    public final String address;
    public final String name;
    private final BluetoothAdapter adapter;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic sensorData;
    private BluetoothGatt gatt;
    private int rssi = -60;

    public StandInSensor(String address, String name) {
        this.address = address;
        this.name = name;
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        service = new BluetoothGattService(uuid(SampleGattAttributes.AMS4506_SENSOR_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sensorData = characteristic(SampleGattAttributes.AMS4506_SENSOR_CHAR_UUID_NOTIFY_SENSOR_DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        sensorData.addDescriptor(new BluetoothGattDescriptor(uuid(SampleGattAttributes.BLE_UUID_DESCRIPTOR_CLIENT_CHAR_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        characteristic(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE, readWrite).setValue(new byte[]{0x03, (byte) 0xE8});
        characteristic(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE,
                BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{0});
        for (String setting : new String[]{SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_AD_INTERVAL,
                SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE,
                SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE_BAT,
                SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_TX_POWER_LEVEL}) {
            characteristic(setting, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }

        // A connection request is answered a moment later, as a radio would: connected, with the
        // sensor service to discover.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(sensorData);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
        });
    }

    private static UUID uuid(String text) {
        return UUID.fromString(text);
    }

    private BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The value a characteristic holds: what the app last wrote, or what a read answers. */
    public byte[] value(String characteristicUuid) {
        return service.getCharacteristic(uuid(characteristicUuid)).getValue();
    }

    public void setValue(String characteristicUuid, byte[] value) {
        service.getCharacteristic(uuid(characteristicUuid)).setValue(value);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** True while the app has notifications on, through the client configuration descriptor. */
    public boolean isNotifying() {
        BluetoothGattDescriptor config = sensorData.getDescriptor(uuid(SampleGattAttributes.BLE_UUID_DESCRIPTOR_CLIENT_CHAR_CONFIG));
        return Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * The raw advertisement record: flags, then manufacturer data that puts the sequence number at
     * bytes 7-8, the temperature at 9-10, its offset at 11, the pressure at 12-15, the battery and
     * status byte at 16 and 'e', 'o' at 17-18, then the service data (time in bytes 0-3, ticks of
     * the second in 8-9) and the device name. All numbers are big-endian.
     */
    public byte[] advertisement(int sequenceNumber, int temperature, int temperatureOffset, long pressure,
                                int status, long time, int ticks) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{0x02, 0x01, 0x06});
        record.writeBytes(new byte[]{0x0F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        record.writeBytes(bigEndian(sequenceNumber, 2));
        record.writeBytes(bigEndian(temperature, 2));
        record.write(temperatureOffset);
        record.writeBytes(bigEndian(pressure, 4));
        record.write(status);
        record.writeBytes(new byte[]{'e', 'o'});
        record.writeBytes(new byte[]{0x0D, 0x16, SERVICE_DATA_UUID[0], SERVICE_DATA_UUID[1]});
        record.writeBytes(bigEndian(time, 4));
        record.writeBytes(new byte[4]);
        record.writeBytes(bigEndian(ticks, 2));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.writeBytes(nameBytes);
        return record.toByteArray();
    }

    /** Advertises these values once, with whole seconds in the service data. */
    public void advertise(int sequenceNumber, int temperature, int temperatureOffset, long pressure, int status) {
        advertise(advertisement(sequenceNumber, temperature, temperatureOffset, pressure, status, 1000, 1000));
    }

    /** Hands one advertisement to every scan that the app runs and whose filters let it through. */
    public void advertise(byte[] record) {
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), 0x11, 1, 0, 0xFF, 127, rssi, 0,
                ScanRecord.parseFromBytes(record), SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        return filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(result));
    }

    /** A 7-byte sensor-data packet: temperature (signed), battery, pressure (unsigned). */
    public static byte[] sensorData(int temperature, int battery, long pressure) {
        byte[] packet = new byte[7];
        System.arraycopy(bigEndian(temperature, 2), 0, packet, 0, 2);
        packet[2] = (byte) battery;
        System.arraycopy(bigEndian(pressure, 4), 0, packet, 3, 4);
        return packet;
    }

    /** The 8-byte packet: the 7 bytes and one more value. */
    public static byte[] sensorData(int temperature, int battery, long pressure, int extra) {
        byte[] packet = Arrays.copyOf(sensorData(temperature, battery, pressure), 8);
        packet[7] = (byte) extra;
        return packet;
    }

    /** Sends a notification packet if the app has notifications on; returns whether it was sent. */
    public boolean notify(byte[] packet) {
        if (gatt == null || !isNotifying()) {
            return false;
        }
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, sensorData, packet);
        return true;
    }

    private static byte[] bigEndian(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
