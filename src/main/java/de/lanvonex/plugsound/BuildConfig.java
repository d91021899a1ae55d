package de.lanvonex.plugsound;

/**
 * Class containing build configuration values.
 */
public final class BuildConfig {
	
	/** Whether to include debug code in the application. */
	public static final boolean DEBUG = false;
}
