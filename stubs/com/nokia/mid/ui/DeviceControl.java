// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a phone
// brings its own, and this one lets the MIDlet build and run in MicroEmulator.
package com.nokia.mid.ui;

/** Stands in for the phone's lights: the level a light is set to is printed. */
public class DeviceControl {

  /**
   * Prints only, unlike the Nokia call, which sets the light.
   */
  public static void setLights(int num, int level) {
    System.out.println("DeviceControl.setLights: light " + num + " level " + level);
  }
}
