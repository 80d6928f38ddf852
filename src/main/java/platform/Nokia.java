/*
 * Plugin that switches the device backlight fully on or off.
 */
package platform;

import br.Plugin;

import com.nokia.mid.ui.DeviceControl;

public class Nokia implements Plugin {

  public void backlight(boolean on) {
    DeviceControl.setLights(0, on ? 100 : 0);
  }
}
