package com.renreno.ezmaxandroid;

/**
 * Wrapper class for Manifest file
*/
public final class Manifest {

	/** Custom permission names. */
	public static final class permission {
	    public static final String MAPS_RECEIVE ="com.renreno.ezmaxmap.permission.MAPS_RECEIVE";
	}
}
