package com.galberio.core.models;

/**
 * Global logging configuration
 *
 *
 */
public class LogConf
{
	/**
	 * Compile-time constant, so log calls guarded by it are removed from the build when it is
	 * false.
	 */
	public static final boolean LOGGING = true;
}
