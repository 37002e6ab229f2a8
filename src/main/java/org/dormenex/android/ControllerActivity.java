/*
 * Lets the user test a gamepad and assign its buttons, then stores the choices in controller.ini
 * in the app's files folder. onCreate fills each spinner and the dead-zone bar from three sources,
 * each overriding the one before: built-in defaults, the saved file, then the instance-state
 * Bundle. The key and motion overrides only write a readout into the shared monitor view. The save
 * button writes key=value lines that the next onCreate reads back as Properties.
 */
package org.dormenex.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class ControllerActivity extends Activity {

    /**
     * One spinner per entry of keys, added in the same order, so mappings.get(i) belongs to
     * keys[i]; saving and onSaveInstanceState rely on that pairing.
     */
    private final List<Spinner> mappings = new ArrayList<>();
    /**
     * keys, labels and defaults are parallel arrays and must keep the same length and order.
     */
    private final String[] keys = {"select", "back", "action1", "action2",
            "leftstick", "rightstick", "pause", "leftshoulder", "rightshoulder"};
    private final String[] labels = {"Select / south", "Back / east", "Action / north",
            "Action / west", "Left stick click", "Right stick click", "Pause",
            "Left shoulder", "Right shoulder"};
    /**
     * Default positions in the names list built in onCreate, e.g. select gets 0 (South (A)) and
     * pause gets 6 (Start).
     */
    private final int[] defaults = {0, 1, 3, 2, 7, 8, 6, 9, 10};
    private TextView monitor;
    private SeekBar deadzone;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = Ui.editor(this, "Gamepad setup", null);
        // At 600dp or wider the live test panel sits beside the scrolling list, weighted 1 to 1.5;
        // narrower screens put the panel at the top of the scrolling content.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the body fill whatever height the save button, added later
        // to root, leaves free.
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout live = Ui.column(this);
        live.setPadding(0, Ui.dp(this, 16), Ui.dp(this, wide ? 24 : 0), 0);
        ScrollView scroll = new ScrollView(this);
        if (wide) {
            body.addView(live, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            body.addView(scroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f));
        } else {
            body.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        LinearLayout content = Ui.column(this);
        content.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 16));
        scroll.addView(content);
        if (!wide) content.addView(live);
        monitor = Ui.label(this, "Press a button or move a stick to test your gamepad.", 15, Ui.WHITE);
        monitor.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        monitor.setMinHeight(Ui.dp(this, 100));
        monitor.setBackground(Ui.background(this, Ui.INK, 0));
        Ui.add(live, monitor);
        Ui.add(live, Ui.label(this, "Left stick steers. RT accelerates; LT brakes. Assign the remaining buttons here.", 15, Ui.MUTED));
        Ui.add(content, Ui.label(this, "Button assignments", 22, Ui.INK));
        Properties stored = new Properties();
        // A missing or unreadable file throws an IOException that is ignored, leaving stored
        // empty so every lookup below falls back to its default.
        try (FileReader reader = new FileReader(new File(getFilesDir(), "controller.ini"))) {
            stored.load(reader);
        } catch (IOException ignored) {
        }
        // Spinner positions, not key codes, are stored, so reordering this list changes the
        // meaning of defaults and of every saved file.
        String[] names = {"South (A)", "East (B)", "West (X)", "North (Y)",
                "Back / Select", "Guide", "Start", "Left stick",
                "Right stick", "Left shoulder", "Right shoulder"};
        for (int i = 0; i < keys.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.label(this, labels[i], 16, Ui.INK),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Spinner spinner = Ui.spinner(this, names);
            int value = defaults[i];
            try {
                value = Integer.parseInt(stored.getProperty(keys[i], value + ""));
            } catch (NumberFormatException ignored) {
            }
            // The Bundle is present only after recreation, such as a rotation, and then wins over
            // the file; a non-numeric file value keeps the default.
            if (saved != null) value = saved.getInt(keys[i], value);
            // Clamped to the eleven entries of names, e.g. a stored 15 selects Right shoulder and
            // -2 selects South (A).
            spinner.setSelection(Math.max(0, Math.min(10, value)));
            row.addView(spinner, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
            Ui.add(content, row);
            mappings.add(spinner);
        }
        Ui.divider(live);
        TextView deadLabel = Ui.label(this, "", 17, Ui.INK);
        live.addView(deadLabel);
        deadzone = new SeekBar(this);
        deadzone.setMax(30);
        int zone = 12;
        try {
            zone = Integer.parseInt(stored.getProperty("deadzone", "12"));
        } catch (NumberFormatException ignored) {
        }
        // Same precedence as the buttons, starting from 12 and clamped to the bar's 0..30 range.
        zone = Math.max(0, Math.min(30, saved != null ? saved.getInt("deadzone", zone) : zone));
        deadzone.setProgress(zone);
        deadzone.setProgressTintList(ColorStateList.valueOf(Ui.ORANGE));
        deadzone.setThumbTintList(ColorStateList.valueOf(Ui.ORANGE));
        deadLabel.setText("Stick dead zone: " + zone + "%");
        deadzone.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                deadLabel.setText("Stick dead zone: " + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        live.addView(deadzone);
        Button save = Ui.button(this, "Save gamepad settings", true, () -> {
        });
        Ui.add(root, save);
        save.setOnClickListener(v -> {
            try {
                // The whole listing is written to a temporary file first and only then moved over
                // controller.ini.
                File tmp = new File(getFilesDir(), "controller.ini.tmp");
                try (PrintWriter out = new PrintWriter(tmp)) {
                    for (int i = 0; i < keys.length; i++)
                        out.println(keys[i] + "=" + mappings.get(i).getSelectedItemPosition());
                    out.println("deadzone=" + deadzone.getProgress());
                    // PrintWriter keeps write errors to itself, so a short file is never moved.
                    if (out.checkError()) throw new IOException("Could not write " + tmp.getName());
                }
                Files.move(tmp.toPath(), new File(getFilesDir(), "controller.ini").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                // The screen closes only after the move succeeded; on failure the message appears
                // in the monitor and the edits stay.
                finish();
            } catch (IOException e) {
                monitor.setText(e.getMessage());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (int i = 0; i < keys.length; i++) {
            outState.putInt(keys[i], mappings.get(i).getSelectedItemPosition());
        }
        outState.putInt("deadzone", deadzone.getProgress());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only devices reporting a gamepad source update the readout; any action other than
        // ACTION_DOWN shows as released.
        if (event.getDevice() != null && event.getDevice().supportsSource(InputDevice.SOURCE_GAMEPAD)) {
            monitor.setText(event.getDevice().getName() + "\n" + KeyEvent.keyCodeToString(event.getKeyCode()) +
                    (event.getAction() == KeyEvent.ACTION_DOWN ? " pressed" : " released"));
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Left stick is X/Y, right stick Z/RZ; each trigger reads LTRIGGER or RTRIGGER when the
        // device reports a range for it, otherwise BRAKE or GAS. Locale.ROOT keeps a dot as
        // decimal separator.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0)
            monitor.setText(String.format(Locale.ROOT,
                    "%s\nLeft %.2f / %.2f \u00b7 Right %.2f / %.2f\nLT %.2f \u00b7 RT %.2f",
                    event.getDevice().getName(), event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y), event.getAxisValue(MotionEvent.AXIS_Z),
                    event.getAxisValue(MotionEvent.AXIS_RZ),
                    event.getAxisValue(event.getDevice().getMotionRange(MotionEvent.AXIS_LTRIGGER) == null ?
                            MotionEvent.AXIS_BRAKE : MotionEvent.AXIS_LTRIGGER),
                    event.getAxisValue(event.getDevice().getMotionRange(MotionEvent.AXIS_RTRIGGER) == null ?
                            MotionEvent.AXIS_GAS : MotionEvent.AXIS_RTRIGGER)));
        return super.dispatchGenericMotionEvent(event);
    }
}
