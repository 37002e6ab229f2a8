/*
 * Turns finger-to-button assignments into key press and release events. fingers maps each pointer
 * id to the action under it. After each change, sync compares the keys those actions need with the
 * keys already reported and sends only the differences to the sink.
 */
package org.dormenex.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class TouchState {
  interface Sink { void key(int code, boolean down); }

  private final Map<Integer, Integer> fingers = new HashMap<>();
  private final Set<Integer> pressed = new HashSet<>();
  private final Sink sink;

  TouchState(Sink sink) {
    this.sink = sink;
  }

  /**
   * A negative control means the finger is over no button, so it is removed.
   */
  void update(int finger, int control) {
    if (control < 0) {
      fingers.remove(finger);
    } else {
      fingers.put(finger, control);
    }
    sync();
  }

  void release(int finger) {
    fingers.remove(finger);
    sync();
  }

  void clear() {
    fingers.clear();
    sync();
  }

  boolean held(int control) {
    return fingers.containsValue(control);
  }

  /**
   * Releases are sent before presses. A key shared by two fingers stays down until neither needs
   * it.
   */
  private void sync() {
    Set<Integer> wanted = new HashSet<>();
    for (int control : fingers.values()) {
      for (int code : TouchConfig.KEYS[control]) {
        wanted.add(code);
      }
    }

    for (int code : pressed) {
      if (!wanted.contains(code)) {
        sink.key(code, false);
      }
    }

    for (int code : wanted) {
      if (!pressed.contains(code)) {
        sink.key(code, true);
      }
    }

    pressed.clear();
    pressed.addAll(wanted);
  }
}
