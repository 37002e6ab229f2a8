/*
 * Draws the on-screen buttons and handles their touches, in play mode or in editing mode. In play
 * mode every touch is hit-tested and fed to TouchState, which sends key events to the sink. In
 * editing mode a touch selects a button, reports it through selection, and drags driving buttons
 * by writing their normalized positions into config. Geometry is recomputed from config and the
 * view size on each draw, so edits show after invalidate.
 */
package org.dormenex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

final class TouchView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final TouchState state;
  TouchConfig config;
  boolean editing;
  boolean driving;
  IntConsumer selection;
  /**
   * selected is the chosen button in editing mode, and -1 when none. drag is the button under a
   * held finger.
   */
  int selected = -1;
  private int drag = -1;

  TouchView(Context context, TouchConfig config, boolean editing, TouchState.Sink sink) {
    super(context);
    this.config = config;
    this.editing = editing;
    // The editor starts in the driving layout. The play view starts in the menu layout until
    // driving(true) is called.
    driving = editing;
    state = new TouchState(sink);
    setContentDescription(editing
      ? "Touch layout preview. Drag buttons to reposition."
      : "On-screen game controls");
    setFocusable(false);
  }

  void clear() {
    state.clear();
    invalidate();
  }

  /**
   * Switching layouts releases every held key and clears the selection, notifying -1 because the
   * button indices now refer to the other set.
   */
  void driving(boolean driving) {
    if (this.driving != driving) {
      clear();
      this.driving = driving;
      selected = -1;
      if (selection != null) {
        selection.accept(-1);
      }
      invalidate();
    }
  }

  /**
   * The radius is 6.7% of the shorter side times the button's size. For example, a 1000×500 view
   * with size 1.45 gives about 48.6px.
   */
  private float radius(int index) {
    return Math.min(getWidth(), getHeight()) * 0.067f
        * (driving ? config.sizes[index] : config.menuSizes[index]);
  }
  /**
   * The center is clamped one radius from each edge, so the circle stays fully inside the view.
   */
  private float x(int index) {
    float value = (driving ? config.positions[index][0] : TouchConfig.MENU[index][0]) * getWidth();
    return Math.max(radius(index), Math.min(getWidth() - radius(index), value));
  }
  private float y(int index) {
    float value = (driving ? config.positions[index][1] : TouchConfig.MENU[index][1]) * getHeight();
    return Math.max(radius(index), Math.min(getHeight() - radius(index), value));
  }
  private int action(int index) {
    return driving ? config.actions[index] : TouchConfig.MENU_ACTIONS[index];
  }

  /**
   * Returns the nearest button whose reach covers the point, or -1. In editing mode the reach is
   * at least 22dp; in play mode it is 14% beyond the radius. The reverse loop with a strict
   * comparison gives ties to the higher index.
   */
  private int hit(float touchX, float touchY) {
    int nearest = -1;
    float nearestDistance = Float.MAX_VALUE;
    int controls = driving ? 12 : TouchConfig.MENU.length;
    for (int i = controls - 1; i >= 0; i--) {
      float dx = touchX - x(i);
      float dy = touchY - y(i);
      float reach = editing ? Math.max(radius(i), Ui.dp(getContext(), 22)) : radius(i) * 1.14f;
      float distance = dx * dx + dy * dy;
      if (distance <= reach * reach && distance < nearestDistance) {
        nearestDistance = distance;
        nearest = i;
      }
    }

    return nearest;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (editing) {
      canvas.drawColor(Ui.INK);
      paint.setColor(0xFF465054);
      paint.setStrokeWidth(2);
      canvas.drawLine(getWidth() * 0.40f, 0, getWidth() * 0.22f, getHeight(), paint);
      canvas.drawLine(getWidth() * 0.60f, 0, getWidth() * 0.78f, getHeight(), paint);
      paint.setColor(0xFFBEC5BF);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(Ui.dp(getContext(), 13));
      canvas.drawText(driving ? "Drag a button • Tap to remap" : "Tap a menu button to resize",
          getWidth() / 2f, getHeight() / 2f, paint);
    }

    for (int index = 0; index < (driving ? 12 : TouchConfig.MENU.length); index++) {
      int command = action(index);
      boolean pressed = state.held(command);
      float buttonRadius = radius(index);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(pressed || (editing && selected == index) ? Ui.ORANGE : 0xFF202A30);
      // A pressed button's fill uses a fixed alpha of 225 and ignores the opacity setting.
      paint.setAlpha(pressed ? 225 : (int) (config.opacity * 255));
      canvas.drawCircle(x(index), y(index), buttonRadius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Ui.dp(getContext(), pressed ? 2 : 1));
      paint.setColor(pressed ? 0xFFFFCBB0 : 0xFFE8EEE9);
      paint.setAlpha((int) (config.opacity * 255));
      canvas.drawCircle(x(index), y(index), buttonRadius, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Ui.WHITE);
      paint.setAlpha(230);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      String label;
      if (!driving && index == 2) label = "▲";
      else if (!driving && index == 3) label = "▼";
      else label = driving && command == 5 ? "Pause" : TouchConfig.SHORT[command];
      paint.setTextSize(Math.min(Ui.dp(getContext(), 14), buttonRadius * 0.45f));
      // Offsetting by half of ascent plus descent centers the text vertically on the circle.
      canvas.drawText(label, x(index), y(index) - (paint.ascent() + paint.descent()) / 2f, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int pointer = event.getActionIndex();
    int action = event.getActionMasked();
    // A cancelled gesture releases every held key and ends any drag.
    if (action == MotionEvent.ACTION_CANCEL) {
      clear();
      drag = -1;
      return true;
    }

    if (editing) {
      if (action == MotionEvent.ACTION_DOWN) {
        drag = hit(event.getX(), event.getY());
        // Stops the parent scroll view from taking over the gesture while a button is held. It is
        // allowed again on ACTION_UP.
        if (drag >= 0) {
          getParent().requestDisallowInterceptTouchEvent(true);
        }
        selected = drag;
        if (selection != null) {
          selection.accept(selected);
        }
      } else if (action == MotionEvent.ACTION_MOVE && drag >= 0 && driving) {
        // The same ranges load applies, so a dragged position survives saving and reloading
        // unchanged.
        config.positions[drag][0] = Math.max(0.04f, Math.min(0.96f, event.getX() / getWidth()));
        config.positions[drag][1] = Math.max(0.08f, Math.min(0.92f, event.getY() / getHeight()));
      } else if (action == MotionEvent.ACTION_UP) {
        drag = -1;
        getParent().requestDisallowInterceptTouchEvent(false);
      }
      invalidate();
      return true;
    }

    // Lifting a finger releases only that pointer. Every other event re-tests all pointers, so
    // sliding onto another button swaps keys and sliding off releases them.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
      state.release(event.getPointerId(pointer));
    } else {
      for (int i = 0; i < event.getPointerCount(); i++) {
        int control = hit(event.getX(i), event.getY(i));
        state.update(event.getPointerId(i), control < 0 ? -1 : action(control));
      }
    }

    invalidate();
    return true;
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Releases held keys when the window is hidden, so none stay down after the view disappears.
    if (visibility != VISIBLE && state != null) {
      clear();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    clear();
    super.onDetachedFromWindow();
  }
}
