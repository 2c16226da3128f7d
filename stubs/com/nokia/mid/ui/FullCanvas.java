/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of the phone's Nokia UI API, which no
 * registry serves: a Canvas that covers the whole screen, soft keys included.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines key codes such as KEY_SOFTKEY1 and rejects addCommand; this stub
 * does neither.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
