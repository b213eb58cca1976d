/*
 * Holds the app's custom permission names as constant strings under the package's own prefix.
 */
package com.norrarix;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.norrarix.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.norrarix.permission.MAPS_RECEIVE";
	}
}
