/*
 * Holds one Bluetooth device's address and its latest scanned readings as plain strings, plus a
 * checked flag. Nothing is parsed or validated, and every string field stays null until a
 * constructor or setter assigns it.
 */
package device;

/** Ble device with its last scanned values.
 *
 */
public class ExtendedBleDevice {

    private  String  mAddress;
    private  String mName;
    private  String mRssi;
    private  String mPressure;
    private  String mBatteryValue;
    private  String mTemp;
    /**
     * The selection flag starts false for every constructor and changes only through setChecked.
     */
    private boolean mChecked = false;

    public ExtendedBleDevice () {
    }

    /**
     * Only the address is set, so every getter except getAddress returns null and isChecked
     * returns false.
     */
    public ExtendedBleDevice (String address)
    {
        this.mAddress = address;
    }

    /**
     * The address comes first here, although the fields list it first too; name, rssi, pressure,
     * battery and temperature follow in that order.
     */
    public ExtendedBleDevice(String address,String name, String rssi, String pressure, String bat,String temperatur) {
        this.mName = name;
        this.mRssi = rssi;
        this.mAddress = address;
        this.mPressure = pressure;
        this.mBatteryValue = bat;
        this.mTemp = temperatur;
    }


    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPressure() {
        return mPressure;
    }

    public String getTemp() {
        return mTemp;
    }

    public String getBatteryValue() {
        return mBatteryValue;
    }

    public String getRssi() {
        return mRssi;
    }

    public String getDeviceName() {
        return mName;
    }

    /**
     * Each setter returns the value it just stored, so setDeviceName("A") returns "A".
     */
    public  String setDeviceAddress(String address) {
        return this.mAddress = address;
    }

    public  String setDeviceName(String name) {
        return this.mName = name;
    }

    public  String setDeviceRssi(String rssi) {
        return this.mRssi = rssi;
    }

    public  String setDevicePressure(String pressure) {
        return this.mPressure = pressure;
    }

    public  String setDeviceTemp(String temp) {
        return this.mTemp = temp;
    }

    public  String setDeviceBat(String bat) {
        return this.mBatteryValue = bat;
    }


}
