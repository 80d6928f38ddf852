// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a phone
// brings its own, and this one lets the MIDlet build and run in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
