package camera.preview.devices;

/** Stores a device and optional settings associated with it. */
public class DeviceEntry {
	/**
	 * Public mutable fields, so DeviceList entries can be changed in place.
	 */
	public String model;
	public int sdkLevel;

	public DeviceEntry(String model, int sdkLevel) {
		this.model = model;
		this.sdkLevel = sdkLevel;
	}
}
