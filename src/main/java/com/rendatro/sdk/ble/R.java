package com.rendatro.sdk.ble;

public final class R {

	public static final class string {
		/**
		 * 应用名
		 */
		public static final int app_name = 0x7f09001e;
	}
}
