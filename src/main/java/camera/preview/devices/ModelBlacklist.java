/*
 * Holds phone model names marked as having issues, filled once when the class loads.
 */
package camera.preview.devices;

import java.util.LinkedList;
import java.util.List;

/**
 * A blacklist of various phone models with issues.
 */
public class ModelBlacklist {
	public static final List<String> models;

	static {
		// A public mutable list, so callers can add or remove models at runtime.
		models = new LinkedList<String>();
		models.add("Nexus One");
		models.add("Da Google Phone");
		models.add("Acer Liquid");
		models.add("HTC HD2");
		models.add("ADR6300");
		models.add("SPH-P100");
		models.add("Nexus One");
		models.add("Nexus One");
		models.add("Ally");
	}
}
