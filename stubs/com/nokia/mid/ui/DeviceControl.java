// Stand-in for the Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves:
// the phone's backlight is a device, so asking for light does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
