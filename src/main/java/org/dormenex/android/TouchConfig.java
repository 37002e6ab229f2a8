/*
 * Holds the touch layout: fixed tables for actions, labels, key codes and default positions, plus
 * per-user settings read from and written to touch.properties in the given directory. load starts
 * from defaults and overrides each value it can parse, clamping it to its allowed range. save
 * writes every setting back through a temporary file. Driving buttons have editable positions,
 * actions and sizes. Menu buttons have fixed positions and actions, and only their sizes can
 * change.
 */
package org.dormenex.android;

import android.view.KeyEvent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class TouchConfig {
  /**
   * Each action number indexes ACTIONS, SHORT and KEYS alike, so all three tables hold 20 entries
   * in the same order.
   */
  static final String[] ACTIONS = {
    "Steer left", "Steer right", "Accelerate", "Brake", "Select", "Back / pause", "Nitro",
    "Handbrake", "Gear up", "Gear down", "Camera", "Reverse", "Menu left", "Menu right",
    "Menu up", "Menu down", "Menu extra (Tab)", "Previous page", "Next page",
    "Paint purchase (0)"
  };

  static final String[] SHORT = { "◀", "▶", "Gas", "Brake", "Select", "Back", "NOS", "H.Brake",
      "Gear +", "Gear −", "View", "Reverse", "◀", "▶", "▲", "▼", "Tab", "Pg Up", "Pg Dn", "0" };

  /**
   * Each entry lists the key codes held down while a finger is on a button with that action.
   */
  static final int[][] KEYS = {
    {1000}, {1001}, {1002}, {1003}, {KeyEvent.KEYCODE_ENTER}, {KeyEvent.KEYCODE_ESCAPE}, {1006},
    {1007}, {1008}, {1009}, {1010}, {1011}, {KeyEvent.KEYCODE_DPAD_LEFT},
    {KeyEvent.KEYCODE_DPAD_RIGHT}, {KeyEvent.KEYCODE_DPAD_UP}, {KeyEvent.KEYCODE_DPAD_DOWN},
    {KeyEvent.KEYCODE_TAB}, {KeyEvent.KEYCODE_PAGE_UP}, {KeyEvent.KEYCODE_PAGE_DOWN},
    {KeyEvent.KEYCODE_0}
  };

  /**
   * Default centers of the 12 driving buttons, as fractions of the view's width and height.
   */
  static final float[][] DRIVE = {
    { 0.08f, 0.82f }, { 0.21f, 0.82f }, { 0.92f, 0.72f }, { 0.80f, 0.88f },
    { 0.51f, 0.12f }, { 0.92f, 0.12f }, { 0.80f, 0.58f }, { 0.67f, 0.88f },
    { 0.56f, 0.88f }, { 0.44f, 0.88f }, { 0.79f, 0.12f }, { 0.92f, 0.90f }
  };

  static final float[][] MENU = {
    { 0.08f, 0.72f }, { 0.30f, 0.72f }, { 0.19f, 0.55f }, { 0.19f, 0.89f },
    { 0.87f, 0.79f }, { 0.73f, 0.79f }, { 0.60f, 0.79f }, { 0.60f, 0.57f },
    { 0.73f, 0.57f }, { 0.87f, 0.57f }
  };

  /**
   * Menu button i always performs action MENU_ACTIONS[i]; these cannot be remapped.
   */
  static final int[] MENU_ACTIONS = { 12, 13, 14, 15, 4, 5, 16, 17, 18, 19 };

  static final float MIN_SIZE = 0.50f;
  static final float MAX_SIZE = 3.00f;
  static final float[] DEFAULT_SIZES = { 1.45f, 1.45f, 1.45f, 1.45f, 0.80f, 0.80f,
      0.80f, 0.80f, 1.40f, 1.40f, 0.80f, 0.90f };

  final float[][] positions = new float[12][2];
  final float[] sizes = DEFAULT_SIZES.clone();
  final float[] menuSizes = { 1.40f, 1.40f, 1.40f, 1.40f, 0.85f, 0.85f,
      0.80f, 0.80f, 0.80f, 0.80f };
  final int[] actions = new int[12];
  int visibility = 0; // Auto
  /**
   * A global scale read only from the file, where it multiplies the per-button fallback sizes.
   */
  float size = 1f;
  float opacity = 0.65f;

  /**
   * Positions are cloned, so dragging a button never alters the DRIVE defaults. Each driving
   * button starts with the action equal to its index.
   */
  TouchConfig() {
    for (int i = 0; i < 12; i++) {
      positions[i] = DRIVE[i].clone();
      actions[i] = i;
    }
  }

  static TouchConfig load(File dir) {
    TouchConfig result = new TouchConfig();
    Properties file = new Properties();
    // If the file cannot be read, the Properties stay empty and every value below takes its
    // fallback.
    try (FileReader reader = new FileReader(new File(dir, "touch.properties"))) {
      file.load(reader);
    } catch (IOException ignored) {
    }
    // The value is clamped, then truncated, so "1.7" becomes 1.
    result.visibility = (int) number(file, "visibility", 0, 0, 2);
    result.size = number(file, "size", 1, 0.75f, 1.35f);
    result.opacity = number(file, "opacity", 0.65f, 0.25f, 0.9f);
    for (int i = 0; i < 12; i++) {
      result.positions[i][0] = number(file, i + ".x", DRIVE[i][0], 0.04f, 0.96f);
      result.positions[i][1] = number(file, i + ".y", DRIVE[i][1], 0.08f, 0.92f);
      result.actions[i] = (int) number(file, i + ".action", i, 0, ACTIONS.length - 1);
    }

    // A file with size=1.2 but no 0.size gives button 0 a size of 1.45 × 1.2 = 1.74.
    for (int i = 0; i < result.sizes.length; i++) {
      result.sizes[i] = number(file, i + ".size", DEFAULT_SIZES[i] * result.size,
          MIN_SIZE, MAX_SIZE);
    }
    for (int i = 0; i < result.menuSizes.length; i++) {
      result.menuSizes[i] = number(file, "menu." + i + ".size", result.menuSizes[i] * result.size,
          MIN_SIZE, MAX_SIZE);
    }
    return result;
  }

  /**
   * A missing key parses "" and throws, so the fallback is used. NaN and infinities also fall
   * back, and other values are clamped, so opacity=2 loads as 0.9. The fallback itself is returned
   * unclamped.
   */
  static float number(Properties file, String key, float fallback, float min, float max) {
    try {
      float value = Float.parseFloat(file.getProperty(key, ""));
      if (Float.isFinite(value)) {
        return Math.max(min, Math.min(max, value));
      }
    } catch (NumberFormatException ignored) {
    }
    return fallback;
  }

  void save(File dir) throws IOException {
    Properties file = new Properties();
    file.setProperty("visibility", Integer.toString(visibility));
    // Size is written as 1.0 because the stored per-button sizes already include any scaling, so a
    // reload does not apply it again.
    file.setProperty("size", "1.0");
    file.setProperty("opacity", Float.toString(opacity));
    for (int i = 0; i < 12; i++) {
      file.setProperty(i + ".size", Float.toString(sizes[i]));
      file.setProperty(i + ".x", Float.toString(positions[i][0]));
      file.setProperty(i + ".y", Float.toString(positions[i][1]));
      file.setProperty(i + ".action", Integer.toString(actions[i]));
    }

    for (int i = 0; i < menuSizes.length; i++) {
      file.setProperty("menu." + i + ".size", Float.toString(menuSizes[i]));
    }
    // The data is written to a temporary file and then moved over touch.properties. If writing
    // throws, the existing file is left unchanged.
    File temporary = new File(dir, "touch.properties.tmp");
    try (FileWriter writer = new FileWriter(temporary)) {
      file.store(writer, "DormeNex touch layout");
    }
    Files.move(temporary.toPath(), new File(dir, "touch.properties").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }
}
