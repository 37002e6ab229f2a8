/*
 * Hosts the touch-control editor, in which the player previews the on-screen buttons and changes
 * when they appear, their positions, sizes, actions and opacity. render builds every view from the
 * current TouchConfig and wires listeners that write straight into that object. The editing
 * TouchView reports taps through its selection callback, which keeps the size slider and action
 * spinner in step with the chosen button. Nothing reaches disk until the save callback writes the
 * config and closes the screen.
 */
package org.dormenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class TouchActivity extends Activity {
  private TouchConfig config;
  private TouchView preview;
  private TextView selected;
  private Spinner action;
  private SeekBar buttonSize;
  private TextView sizeLabel;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // A missing or unreadable file still gives a usable config, because load falls back to
    // defaults for every value.
    config = TouchConfig.load(getFilesDir());
    render();
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // The whole screen is rebuilt, so rotating or resizing switches between the wide and narrow
    // layouts. Edits survive because they live in config, not in the discarded views.
    render();
  }

  private void render() {
    // If save throws, the error message is shown and the screen stays open with the edits still in
    // memory.
    LinearLayout root = Ui.editor(this, "Touch controls", () -> {
      try {
        config.save(getFilesDir());
        finish();
      } catch (Exception error) {
        new AlertDialog.Builder(this).setMessage(error.getMessage()).setPositiveButton("Close", null).show();
      }
    });
    // At 600dp or wider, the preview and the controls sit side by side with weights 1.65 to 1.
    // Narrower screens put the preview, at a fixed 220dp, at the top of the scrolling controls.
    boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout previewColumn = Ui.column(this);
    LinearLayout controls = Ui.column(this);
    controls.setPadding(Ui.dp(this, wide ? 20 : 0), Ui.dp(this, 12), 0, 0);
    ScrollView controlsScroll = new ScrollView(this);
    controlsScroll.addView(controls);
    if (wide) {
      content.addView(previewColumn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.65f));
      content.addView(controlsScroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    } else {
      content.addView(controlsScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT));
      // In the narrow layout the preview column is the first child of controls, so it scrolls with
      // them.
      controls.addView(previewColumn);
    }

    Ui.add(controls, Ui.label(this, "Choose when controls appear. Tap any button to resize it. Drag driving buttons to a comfortable position.", 14, Ui.MUTED));
    Ui.add(controls, Ui.label(this, "Show on-screen controls", 17, Ui.INK));
    Spinner visibility = Ui.spinner(this, new String[] { "Auto (no gamepad)", "Always", "Off" });
    // The spinner position is stored directly as the visibility code: 0 is auto, 1 always, 2 off,
    // matching the order of the three labels.
    visibility.setSelection(config.visibility);
    visibility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        config.visibility = position;
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    Ui.add(controls, visibility);

    LinearLayout layoutMode = new LinearLayout(this);
    Button drivingTab = Ui.button(this, "Driving layout", true, () -> {
      preview.driving(true);
      action.setEnabled(preview.selected >= 0);
    });
    Button menuTab = Ui.button(this, "Menu layout", false, () -> {
      preview.driving(false);
      action.setEnabled(false);
      selected.setText("Tap a menu button to resize it.");
    });
    // These listeners restyle both tabs and reset the hint. The action spinner is enabled only in
    // the driving layout with a selection, because menu buttons have fixed actions.
    drivingTab.setOnClickListener(view -> {
      preview.driving(true);
      Ui.style(drivingTab, true);
      Ui.style(menuTab, false);
      action.setEnabled(preview.selected >= 0);
      selected.setText("Tap a button to resize it or change its action. Drag to move it.");
    });
    menuTab.setOnClickListener(view -> {
      preview.driving(false);
      Ui.style(drivingTab, false);
      Ui.style(menuTab, true);
      action.setEnabled(false);
      selected.setText("Tap a menu button to resize it.");
    });
    layoutMode.addView(drivingTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    layoutMode.addView(menuTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Ui.add(previewColumn, layoutMode);
    // The no-op sink means taps in the editor never send keys. The tab lambdas above read preview
    // only when clicked, which happens after this assignment.
    preview = new TouchView(this, config, true, (key, down) -> { });
    previewColumn.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        wide ? 0 : Ui.dp(this, 220), wide ? 1 : 0));
    selected = Ui.label(this, "Tap a button to resize it or change its action. Drag to move it.", 15, Ui.MUTED);
    Ui.add(controls, selected);
    action = Ui.spinner(this, TouchConfig.ACTIONS);
    action.setEnabled(false);
    sizeLabel = Ui.label(this, "Select a button to resize", 16, Ui.INK);
    Ui.add(controls, sizeLabel);
    buttonSize = new SeekBar(this);
    // Progress 0..250 plus the offset of 50 spans 50%..300%, matching
    // TouchConfig.MIN_SIZE..MAX_SIZE.
    buttonSize.setMax(250);
    buttonSize.setEnabled(false);
    buttonSize.setContentDescription("Selected button size");
    buttonSize.setProgressTintList(ColorStateList.valueOf(Ui.ORANGE));
    buttonSize.setThumbTintList(ColorStateList.valueOf(Ui.ORANGE));
    Ui.add(controls, buttonSize);
    buttonSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar bar, int value, boolean user) {
        if (preview.selected < 0) {
          return;
        }
        int percent = value + 50;
        sizeLabel.setText("Selected button size: " + percent + "%");
        // Only user drags write the size. When the selection callback calls setProgress, only the
        // label changes. For example, dragging to 95 shows 145% and stores 1.45f.
        if (user) {
          (preview.driving ? config.sizes : config.menuSizes)[preview.selected] = percent / 100f;
          preview.invalidate();
        }
      }

      public void onStartTrackingTouch(SeekBar bar) {
      }

      public void onStopTrackingTouch(SeekBar bar) {
      }
    });
    Ui.add(controls, action);
    // The preview calls this on every tap in the editor, and with -1 when the layout tab changes
    // or a tap hits nothing.
    preview.selection = (index) -> {
      action.setEnabled(index >= 0 && preview.driving);
      buttonSize.setEnabled(index >= 0);
      if (index >= 0) {
        // Menu buttons take their action from the fixed MENU_ACTIONS table rather than from
        // config.
        int command = preview.driving ? config.actions[index] : TouchConfig.MENU_ACTIONS[index];
        selected.setText("Button " + (index + 1) + " · " + TouchConfig.ACTIONS[command]);
        if (preview.driving) {
          action.setSelection(command);
        }
        int percent = Math.round((preview.driving ? config.sizes : config.menuSizes)[index] * 100f);
        // The progress is the reverse of the listener's offset: a size of 1.45 gives 145%, which
        // is progress 95.
        buttonSize.setProgress(percent - 50);
        sizeLabel.setText("Selected button size: " + percent + "%");
      } else {
        selected.setText("Tap a button in the preview to customize it.");
        sizeLabel.setText("Select a button to resize");
      }
    };
    action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner may fire while nothing is selected or the menu layout is shown, so the write
        // is guarded by the same rule that enables the spinner.
        if (preview.selected >= 0 && preview.driving) {
          config.actions[preview.selected] = position;
          selected.setText("Button " + (preview.selected + 1) + " · " + TouchConfig.ACTIONS[position]);
          preview.invalidate();
        }
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // The opacity slider spans 25..90%. A stored 0.65 becomes 65, which puts the bar at progress
    // 40.
    slider(controls, "Opacity", 25, 90, Math.round(config.opacity * 100f), value -> {
      config.opacity = value / 100f;
      preview.invalidate();
    });
    Ui.add(controls, Ui.button(this, "Reset touch layout", false, () ->
        new AlertDialog.Builder(this)
          .setTitle("Reset touch controls?")
          .setMessage("Restore the default positions, actions, size and opacity.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Reset", (dialog, button) -> {
            // Every setting except visibility returns to its default. render then rebuilds the
            // views so the new preview draws the new object. The reset reaches disk only when
            // saved.
            int keptVisibility = config.visibility;
            config = new TouchConfig();
            config.visibility = keptVisibility;
            render();
          })
          .show()
    ));
  }

  /**
   * Shows the SeekBar's zero-based progress as a value in minimum..maximum. For example, with
   * minimum 25, progress 0 reports 25%.
   */
  private void slider(LinearLayout parent, String name, int minimum, int maximum, int initial, IntConsumer change) {
    TextView text = Ui.label(this, name + ": " + initial + "%", 16, Ui.INK);
    parent.addView(text);
    SeekBar bar = new SeekBar(this);
    bar.setMax(maximum - minimum);
    // The initial progress is set before the listener is attached, so building the slider does not
    // call change.
    bar.setProgress(initial - minimum);
    bar.setContentDescription(name);
    bar.setProgressTintList(ColorStateList.valueOf(Ui.ORANGE));
    bar.setThumbTintList(ColorStateList.valueOf(Ui.ORANGE));
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        text.setText(name + ": " + (minimum + progress) + "%");
        change.accept(minimum + progress);
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    Ui.add(parent, bar);
  }
}
