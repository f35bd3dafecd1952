// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The
// backlight and the vibrator belong to the device: the lights are left as they are, and the
// vibrator prints one line saying what the phone would do.
package com.nokia.mid.ui;

public final class DeviceControl {

  private DeviceControl() {
  }

  public static void setLights(int num, int level) {
  }

  public static void startVibra(int freq, long duration) {
    System.out.println("DeviceControl: the phone vibrates at " + freq + "% for " + duration
                       + " ms");
  }
}
