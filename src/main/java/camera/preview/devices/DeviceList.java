/*
 * A fixed list of device model names, each paired with an SDK level; only Nexus 5 carries
 * Lollipop, and the rest carry -1.
 */
package camera.preview.devices;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/** Provides a global repository of devices and associated settings. */
public class DeviceList {
	/**
	 * Arrays.asList is fixed-size: entries can be replaced, but adding or removing throws
	 * UnsupportedOperationException.
	 */
	public static final List<DeviceEntry> devices = Arrays.asList(
			new DeviceEntry("Nexus 5", Build.VERSION_CODES.LOLLIPOP),
			new DeviceEntry("F510", -1),
			new DeviceEntry("H950", -1),
			new DeviceEntry("H955", -1),
			new DeviceEntry("H959", -1),
			new DeviceEntry("LS996", -1),
			new DeviceEntry("US995", -1),
			new DeviceEntry("HTC U Play", -1)
			);
}
