package com.dm.zbar.android.scanner;

public final class R {
	public static final class drawable {
		public static final int focus_zone = 2130837566;
		public static final int ic_launcher = 2130837578;
	}
	public static final class id {
		public static final int focusPoint = 2131623987;
		public static final int zbar_layout = 2131623986;
	}
	public static final class layout {
		public static final int activity_zbar = 2130903044;
	}
	public static final class string {
		public static final int app_name = 2131165278;
	}
}
