/*
 * Mutable static values shared across the process: face-position counters, CPU keep-alive duration
 * and amplitude.
 */
package com.cymevel.common;

public class CommonVariables {
	public static int ZERO = 0;
	public static int COUNT_UP = 0;
	public static int COUNT_DOWN = 0;
	/**
	 * The CPU wake-lock duration in milliseconds, and the starting keep-alive timer period.
	 */
	public static int TIME_DEFAULT_KEEP_CPU = 30000;
	public static int amplitude = 28;
	

}
