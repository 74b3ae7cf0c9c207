/*
 * Keeps one GATT connection to a sensor and turns its callbacks into in-process
 * LocalBroadcastManager intents. A client binds through LocalBinder, calls isBluetoothUnavailable
 * to obtain the adapter, then calls connect; the callback starts service discovery once connected
 * and later broadcasts connected, disconnected, discovered, read, notification, write-complete and
 * error actions. After ACTION_GATT_SERVICES_DISCOVERED a client fetches the sensor service with
 * getSupportedGattServiceSensor and passes its characteristics to the read, write and notification
 * methods. mBluetoothGatt is the shared state: connect replaces it, close clears it, and the read,
 * write, notification, disconnect and discovery methods do nothing while it is null.
 */
package services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.garrerel.sbr.ams4506.SampleGattAttributes;

import java.util.UUID;

/** Bound service managing the GATT connection to a sensor.
 *
 */
public class BleConnectionService extends Service {

    /**
     * The UUIDs are parsed once, when the class loads. UUID.fromString throws on a malformed
     * string, so a bad constant fails when this class is first used.
     */
    public final static UUID AMS4506_SENSOR_SERVICE_UUID = UUID.fromString(SampleGattAttributes.AMS4506_SENSOR_SERVICE_UUID);
    public final static UUID AMS4506_BLE_CHAR_UUID_SET_AD_INTERVAL = UUID.fromString(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_AD_INTERVAL);
    public final static UUID AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE = UUID.fromString(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE);
    public final static UUID AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE = UUID.fromString(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE);
    public final static UUID AMS4506_BLE_CHAR_UUID_SET_TX_POWER_LEVEL = UUID.fromString(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_TX_POWER_LEVEL);
    public final static UUID AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE_BAT = UUID.fromString(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE_BAT);
    public final static UUID AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE = UUID.fromString(SampleGattAttributes.AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE);
    /**
     * Notifications are forwarded only for this characteristic, and it is the only one whose
     * notification descriptor is written.
     */
    public final static UUID AMS4506_BLE_CHAR_UUID_NOTIFY_SENSOR_DATA = UUID.fromString(SampleGattAttributes.AMS4506_SENSOR_CHAR_UUID_NOTIFY_SENSOR_DATA);
    /**
     * This is built from the same string as AMS4506_SENSOR_SERVICE_UUID, so it names the same
     * service. onServicesDiscovered uses it to check that the sensor service is present.
     */
    public static final ParcelUuid NODE_CONFIGURATION_SERVICE_SENSOR = ParcelUuid.fromString(SampleGattAttributes.AMS4506_SENSOR_SERVICE_UUID);


    // constants
    public static final String ACTION_GATT_CONNECTED           =   "services.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED        =   "services.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =   "services.ACTION_GATT_SERVICES_DISCOVERED";
    public static final  String ACTION_DATA_AVAILABLE           =   "services.ACTION_DATA_AVAILABLE";
    public static 	final String EXTRA_SENSOR_DATA_NOTIFY_BYTES = "services.EXTRA_SENSOR_DATA_NOTIFY_BYTES";
    /**
     * The string value differs from the constant's name, so receivers must match on the constant
     * rather than on a literal.
     */
    public static final String ACTION_GATT_READ_BLE_NOTIFY_RATE = "services.ACTION_GATT_READ";
    public static final String ACTION_GATT_READ_BLE_MODULE_TYPE = "services.ACTION_GATT_READ_BLE_MODULE_TYPE";
    public static 	final String EXTRA_SENSOR_DATA_READ_NOTIFY_RATE_BYTES = "services.EXTRA_SENSOR_DATA_READ_BYTES";
    public static 	final String EXTRA_SENSOR_DATA_READ_BLE_MODULE_TYPE_BYTES = "services.EXTRA_SENSOR_DATA_READ_BLE_MODULE_TYPE_BYTES";
    public static final String ACTION_CHARACTERISTIC_WRITE_COMPLETE = "services.ACTION_CHARACTERISTIC_WRITE_COMPLETE";
    public static final String ACTION_GATT_ERROR = "services.ACTION_GATT_ERROR";
    public static 	final String EXTRA_SENSOR_ARRAY_LENGTH  = "services.EXTRA_SENSOR_ARRAY_LENGTH ";

    /**
     * This is obtained lazily and cached by isBluetoothUnavailable.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * connect assigns this and close sets it back to null. Every GATT operation below goes through
     * it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * isBluetoothUnavailable refreshes this on each call. connect does nothing while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The same binder instance is returned to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * The binder hands clients a direct reference to the service, so it only works for clients in
     * the same process.
     */
    public class LocalBinder extends Binder {

        public BleConnectionService getBleService() {
            return BleConnectionService.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // app has been bound to this service
        return mBinder;
    }

    /**
     * Once no client is bound, the GATT client is closed. A client that binds again must call
     * connect again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // the last client unbound from this service,
        // the bluetooth connection may now be closed.
        close();
        return super.onUnbind(intent);
    }

    /**
     * registered BLE Call Back
     */
    private final BluetoothGattCallback mBLEGattCallBack = new BluetoothGattCallback() {

        // Only newState is examined; status is not read. Discovery is requested before
        // ACTION_GATT_CONNECTED goes out, so its result arrives later through
        // onServicesDiscovered.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                mBluetoothGatt.discoverServices();
                // BLE connected
                broadcastUpdateBluetoothState(ACTION_GATT_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdateBluetoothState(ACTION_GATT_DISCONNECTED);
            }
        }

        // A discovery that does not succeed broadcasts nothing. A missing sensor service sends
        // ACTION_GATT_ERROR without the status extra that write failures carry.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Checking here if service has been discovered
                BluetoothGattService sensorService = gatt.getService(NODE_CONFIGURATION_SERVICE_SENSOR.getUuid());
                if (sensorService == null) {
                    broadcastUpdateBluetoothState(ACTION_GATT_ERROR);
                    return;
                }
                broadcastUpdateBluetoothState(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        // This overload reads the value from the characteristic object. The one below receives the
        // value as a parameter; which overload runs depends on the platform version.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdateCharacteristicRead(characteristic);

            }
        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdateCharacteristicReadAPI33(characteristic, value);
            }
        }

        // Every change is handed on, but the helper forwards only sensor-data notifications.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdateCharacteristicNotification(characteristic);
        }

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            broadcastUpdateCharacteristicNotificationAPI33(characteristic, value);
        }

        // A successful write broadcasts only for the five setter characteristics. A failed write
        // always broadcasts ACTION_GATT_ERROR with the GATT status.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdateCharacteristicWrite(characteristic);
            }
            else
            {
                broadcastUpdateBluetoothError(status);
            }
        }
    };
	
    /**
     * read the characteristic's value.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // Both guards make this a silent no-op before isBluetoothUnavailable and connect have run,
        // or after close.
        if (mBluetoothGatt == null || mBluetoothAdapter == null) {
            return;
        }
        if (characteristic == null) {
            return;
        }

        // The value arrives later through onCharacteristicRead. It is broadcast only for the
        // notify-rate and module-type characteristics; reads of other characteristics produce no
        // intent.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * write the characteristic's value.
     *
     * @param characteristic The characteristic to write to.
     * @param data The value to write.
     */
    public  void writeToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt == null || mBluetoothAdapter == null) {
            return;
        }
        if (characteristic == null) {
            return;
        }
        // From API 33 on, the value is passed straight to writeCharacteristic with the no-response
        // write type. Older versions must store the value on the characteristic first, because the
        // one-argument writeCharacteristic sends whatever value the characteristic holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mBluetoothGatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            characteristic.setValue(data);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * set Gatt characteristic notification.
     *
     * @param characteristic The characteristic to handle.
     * @param enabled If true, enable notification. False otherwise.
     */
    public void handleCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // setCharacteristicNotification only changes local delivery of changes. The descriptor
        // write below is what asks the sensor to send them, and it happens only for the
        // sensor-data characteristic; any other characteristic just gets the local flag.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (enabled) {
            if (AMS4506_BLE_CHAR_UUID_NOTIFY_SENSOR_DATA.equals(characteristic.getUuid())) {
                // The descriptor is looked up by the UUID string from SampleGattAttributes.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.BLE_UUID_DESCRIPTOR_CLIENT_CHAR_CONFIG));
                // This takes the same version split as writeToCharacteristic. Before API 33 the
                // value must be set on the descriptor before writeDescriptor sends it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mBluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        } else {
            // Disabling mirrors the enable branch, writing DISABLE_NOTIFICATION_VALUE to the same
            // descriptor.
            if (AMS4506_BLE_CHAR_UUID_NOTIFY_SENSOR_DATA.equals(characteristic.getUuid())) {
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.BLE_UUID_DESCRIPTOR_CLIENT_CHAR_CONFIG));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mBluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
    }


    /**
     * The GATT status goes out as an int extra under the key ACTION_GATT_ERROR, the same string as
     * the action.
     */
    private void broadcastUpdateBluetoothError(int status) {
        final Intent intent = new Intent(ACTION_GATT_ERROR);
        intent.putExtra(ACTION_GATT_ERROR, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    /**
     * broadcast state data change.
     * @param action -> action of bluetooth state
     */
    private void broadcastUpdateBluetoothState(final String action) {
        // The intent carries no extras; receivers learn the event only from the action.
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * broadcast characteristic write data change.
     * @param characteristic -> characteristic changed and transmitted from BLE Module
     */
    private void broadcastUpdateCharacteristicWrite(final BluetoothGattCharacteristic characteristic) {
        // All five setter characteristics send the same intent with the extra true, so a receiver
        // cannot tell which write completed. Writes to any other UUID send nothing.
        final Intent intent = new Intent(ACTION_CHARACTERISTIC_WRITE_COMPLETE);

        if (AMS4506_BLE_CHAR_UUID_SET_AD_INTERVAL.equals(characteristic.getUuid())) {
            intent.putExtra(ACTION_CHARACTERISTIC_WRITE_COMPLETE, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE.equals(characteristic.getUuid())) {
            intent.putExtra(ACTION_CHARACTERISTIC_WRITE_COMPLETE, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE.equals(characteristic.getUuid())) {
            intent.putExtra(ACTION_CHARACTERISTIC_WRITE_COMPLETE, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (AMS4506_BLE_CHAR_UUID_SET_SAMPLING_RATE_BAT.equals(characteristic.getUuid())) {
            intent.putExtra(ACTION_CHARACTERISTIC_WRITE_COMPLETE, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (AMS4506_BLE_CHAR_UUID_SET_TX_POWER_LEVEL.equals(characteristic.getUuid())) {
            intent.putExtra(ACTION_CHARACTERISTIC_WRITE_COMPLETE, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    /**
     * broadcast characteristic notification data available.
     * @param characteristic -> characteristic changed and transmitted from BLE Module
     */
    private void broadcastUpdateCharacteristicNotification(final BluetoothGattCharacteristic characteristic) {
        // The legacy callback gives no value parameter, so the bytes come from the
        // characteristic's cached value.
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        final byte[] data = characteristic.getValue();
        if (AMS4506_BLE_CHAR_UUID_NOTIFY_SENSOR_DATA.equals(characteristic.getUuid())) {
            // Null or empty values are dropped. The bytes go out unchanged and in the order
            // received; interpreting their byte order is left to the receiver.
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_SENSOR_DATA_NOTIFY_BYTES, data);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }
    /**
     * This applies the same filter as the legacy variant, but uses the value the API 33 callback
     * passed in.
     */
    @RequiresApi(33)
    private void broadcastUpdateCharacteristicNotificationAPI33(final BluetoothGattCharacteristic characteristic,  @NonNull final byte[] data) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        if (AMS4506_BLE_CHAR_UUID_NOTIFY_SENSOR_DATA.equals(characteristic.getUuid())) {
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_SENSOR_DATA_NOTIFY_BYTES, data);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }
    /**
     * broadcast characteristic read data available.
     * @param characteristic -> characteristic changed and transmitted from BLE Module
     */
    private void broadcastUpdateCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
        // The two checks are independent ifs, but a characteristic has one UUID, so at most one
        // broadcast is sent.
        final byte[] data = characteristic.getValue();
        if (AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE.equals(characteristic.getUuid())) {
            final Intent intent = new Intent(ACTION_GATT_READ_BLE_NOTIFY_RATE);
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_SENSOR_DATA_READ_NOTIFY_RATE_BYTES, data);
                // The length is sent alongside the bytes; a 2-byte notify-rate value yields 2.
                intent.putExtra(EXTRA_SENSOR_ARRAY_LENGTH, data.length);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        if (AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE.equals(characteristic.getUuid())) {
            final Intent intent = new Intent(ACTION_GATT_READ_BLE_MODULE_TYPE);
            if (data != null && data.length > 0) {
                // Only the first byte is forwarded. A value {0x07, 0x00} produces the one-byte
                // array {0x07}.
                intent.putExtra(EXTRA_SENSOR_DATA_READ_BLE_MODULE_TYPE_BYTES, new byte[]{data[0]});
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }
    /**
     * broadcast characteristic read data available.
     * @param characteristic -> characteristic changed and transmitted from BLE Module
     */
    @RequiresApi(33)
    private void broadcastUpdateCharacteristicReadAPI33(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        // This mirrors broadcastUpdateCharacteristicRead, but takes the bytes from the API 33
        // callback parameter.
        if (AMS4506_BLE_CHAR_UUID_SET_NOTIFY_RATE.equals(characteristic.getUuid())) {
            final Intent intent = new Intent(ACTION_GATT_READ_BLE_NOTIFY_RATE);
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_SENSOR_DATA_READ_NOTIFY_RATE_BYTES, data);
                intent.putExtra(EXTRA_SENSOR_ARRAY_LENGTH, data.length);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        if (AMS4506_BLE_CHAR_UUID_GET_BLE_MODULE_TYPE.equals(characteristic.getUuid())) {
            final Intent intent = new Intent(ACTION_GATT_READ_BLE_MODULE_TYPE);
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_SENSOR_DATA_READ_BLE_MODULE_TYPE_BYTES, new byte[]{data[0]});
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }
    /**
     * Initializes a reference to the bluetooth adapter.
     *
     * @return true if bluetooth is not available, false once the adapter is obtained.
     *
     */
    public boolean isBluetoothUnavailable() {

        // ensure BLE is supported by device
        if (mBluetoothManager == null) {
            // The manager is cached after the first success, but the adapter is fetched again on
            // every call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return true;
            }
        }
        // check success
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return true;
        }
        // The return value is inverted: false means the adapter was obtained and connect may now
        // be used; true means no manager or no adapter.
        return false;
    }

    /**
     * Connect to BLE device with the given address
     *
     * @param address for connection
     */
    public void connect(String address) {

        // check if bluetooth and address available
        if (mBluetoothAdapter == null || address == null) {
            return;
        }

        // retrieve bluetooth device
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }

        // A client from an earlier connect is closed first, so it does not keep reconnecting.
        close();
        // connect
        mBluetoothGatt = device.connectGatt(this, true, mBLEGattCallBack);
    }

    /**
     * Disconnects an existing connection.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // This only requests the disconnect. STATE_DISCONNECTED arrives later through the
        // callback, and mBluetoothGatt stays set until close() runs on unbind or the next connect.
        mBluetoothGatt.disconnect();
    }

    /**
     * Close bluetooth connection
     */
    private void close() {
        // Repeated calls are harmless, because the field is null after the first close.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        // Clearing the reference turns later GATT operations into no-ops until the next connect.
        mBluetoothGatt = null;
    }

    /**
     * Get gatt service sensor
     *
     * @return gatt service, or null if not connected
     */
    public BluetoothGattService getSupportedGattServiceSensor() {
        if (mBluetoothGatt == null) {
            return null;
        }
        // The result is also null before discovery has finished or if the sensor lacks this
        // service, because getService returns null for an unknown UUID.
        return mBluetoothGatt.getService(AMS4506_SENSOR_SERVICE_UUID);
    }

    /**
     * Discover BLE Services
     */
    public void discoverServices() {
        if (mBluetoothGatt == null) {
            return;
        }
        // The result comes back through onServicesDiscovered and triggers the same discovered or
        // error broadcast as the automatic discovery after connecting.
        mBluetoothGatt.discoverServices();
    }

}
