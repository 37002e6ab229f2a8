/*
 * Lists a game's save profiles and edits one: its money, the respect for each of eight rival
 * crews, and stock cars queued for the garage. Each slow step (loading the catalog, inspecting,
 * editing or restoring a save) goes through work, which runs it as an ImportJob, polls until it
 * ends, and then redraws. render rebuilds the whole screen from the fields each time: the profile
 * list when profile is null, otherwise the editor tabs. The catalog JSON and the save bytes read
 * on opening are kept, so that apply can refuse to write if the mod data or the file has changed
 * since.
 */
package org.dormenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SaveEditorActivity extends Activity {
    /**
     * Index i labels respect[i] and values[i]; the loops that walk these arrays use the literal 8.
     */
    private static final String[] LEADERS = {"TK", "Biggi", "Sue", "Maria", "Jack", "Melody", "Poppa", "Carlos"};

    private File profile;
    /**
     * Bytes of juicey.dat as read when the profile was opened. apply and restore pass them as the
     * expected current content, so a save that changed on disk in the meantime is rejected.
     */
    private byte[] snapshot;
    private JSONObject saved, catalog;
    private boolean busy, modded;
    /**
     * money and respect hold raw field text, which may be empty or out of range; only review
     * parses and checks it. tab picks the editor section that render draws, and message is shown
     * under the profile list.
     */
    private String money = "0", tab = "Money", message = "";
    private final String[] respect = new String[8];
    /**
     * Model codes queued for adding but not yet written; cleared whenever a profile is opened,
     * left, edited or restored.
     */
    private final ArrayList<String> added = new ArrayList<>();
    private LinearLayout body;

    interface Work {
        void run() throws Exception;
    }

    /**
     * Runs one background task at a time. busy is set and the spinner drawn before the job starts.
     * An exception becomes an error dialog on the UI thread, and the job's result is always empty.
     * Tasks hand their results back through runOnUiThread, and the poller below then clears busy
     * and redraws.
     */
    private void work(Work work) {
        // Refuses to start while a task from this screen, or any other ImportJob user, is still
        // running.
        if (busy || ImportJob.busy) {
            error("Another task is running. Wait for it to finish.");
            return;
        }

        busy = true;
        render();
        ImportJob.start(() -> {
            try {
                work.run();
            } catch (Exception error) {
                runOnUiThread(() -> error(error.getMessage()));
            }
            return "";
        });
        // Poll until the background job has finished, then redraw.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // The first check comes 250 ms after the start, then every 200 ms until the job
                // ends.
                if (ImportJob.busy) {
                    new Handler().postDelayed(this, 200);
                    return;
                }
                if (busy) {
                    busy = false;
                    // Non-empty status text from the job replaces the message, so it is what the
                    // profile list shows after the redraw.
                    if (!ImportJob.status.isEmpty()) {
                        message = ImportJob.status;
                    }
                    render();
                }
            }
        }, 250);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Sets the ImportJob lock file inside this app's files directory before any job can be
        // started from here.
        ImportJob.lockFile = new File(getFilesDir(), "installation.lock");

        // Mod data is the default if any package under files/mods lacks a "disabled" marker file.
        // A saved instance state overrides this, so recreating the screen keeps the user's choice.
        for (File entry : ModStore.packages(new File(getFilesDir(), "mods"))) {
            if (!new File(entry, "disabled").exists()) {
                modded = true;
                break;
            }
        }
        if (state != null) {
            modded = state.getBoolean("modded", modded);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        render();
        // loadCatalog clears every field, so a recreated screen always starts at the profile list.
        loadCatalog();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        state.putBoolean("modded", modded);
        super.onSaveInstanceState(state);
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        render();
    }

    /**
     * Shows a dialog only while the activity is not finishing. A null text, such as from an
     * exception without a message, falls back to a generic read failure.
     */
    private void error(String error) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save was not changed")
                    .setMessage(error == null ? "Unable to read this save." : error)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Clears the open profile and pending edits so render shows the profile list. The catalog
     * stays null, and no profiles are listed, until the job delivers it. A job that still runs,
     * such as one this screen started before it was recreated, is waited for first.
     */
    private void loadCatalog() {
        // Retries every 200 ms instead of being refused by work, which lets a job left running by
        // an earlier instance finish first.
        if (busy || ImportJob.busy) {
            new Handler().postDelayed(this::loadCatalog, 200);
            return;
        }
        profile = null;
        saved = null;
        catalog = null;
        snapshot = null;
        added.clear();
        message = "";
        work(() -> {
            // The catalog's "root" holds the SAVE folder that render lists, and its "cars" array
            // supplies the model/name pairs for the picker and for carName.
            JSONObject loaded = new JSONObject(NativeBridge.saveCatalog(getFilesDir().getPath(), modded));
            // Assigned on the UI thread; the poller's redraw then shows the list.
            runOnUiThread(() -> catalog = loaded);
        });
    }

    /**
     * Reads the save and has the native side inspect it. Only when both succeed do the fields
     * switch to this profile, so a failure leaves the list showing. optInt gives 0 for a missing
     * money or respect entry.
     */
    private void open(File directory) {
        work(() -> {
            byte[] data = SaveEditorStore.read(directory);
            JSONObject inspected = new JSONObject(NativeBridge.inspectSave(getFilesDir().getPath(), modded, data));
            runOnUiThread(() -> {
                profile = directory;
                snapshot = data;
                saved = inspected;
                added.clear();
                tab = "Money";
                money = Integer.toString(inspected.optInt("money"));
                for (int index = 0; index < 8; index++) {
                    respect[index] = Integer.toString(inspected.optJSONArray("respect").optInt(index));
                }
                message = "";
            });
        });
    }

    private void label(String text, int size, int color) {
        body.addView(Ui.label(this, text, size, color));
    }

    /**
     * Enabled only while no task runs here or in ImportJob. It is appended to body, so it must
     * only be called from within render.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button result = Ui.button(this, text, primary, action);
        result.setEnabled(!busy && !ImportJob.busy);
        Ui.add(body, result);
        return result;
    }

    /**
     * Labeled numeric field limited to 9 characters, so any digits-only entry stays below
     * 1,000,000,000 and fits an int. Every change pushes the full text into change, which lets the
     * value survive render rebuilding the view.
     */
    private EditText number(String description, String value,
            Consumer<String> change) {
        label(description, 16, Ui.INK);
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setTextColor(Ui.INK);
        field.setText(value);
        field.setEnabled(!busy);
        field.setContentDescription(description);
        field.setTextSize(22);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});
        field.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable text) {
            }

            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                change.accept(text.toString());
            }
        });
        Ui.add(body, field);
        return field;
    }

    /**
     * Maps a model code to its catalog name, or returns the code itself when no catalog car has
     * that model.
     */
    private String carName(String model) {
        JSONArray cars = catalog.optJSONArray("cars");
        for (int index = 0; index < cars.length(); index++) {
            JSONObject car = cars.optJSONObject(index);
            if (model.equals(car.optString("model"))) {
                return car.optString("name");
            }
        }
        return model;
    }

    /**
     * The busy check comes first, so a running task always shows only the spinner and the bottom
     * buttons.
     */
    private void render() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.PAPER);
        Ui.insets(root, 16);
        int spacing = Ui.dp(this, 16);
        root.setPadding(spacing, spacing, spacing, spacing);

        root.addView(Ui.title(this, "Save editor"));
        root.addView(Ui.label(this, "Recover your garage. Changes are saved only when you apply them.", 14, Ui.MUTED));

        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (busy) {
            label("Reading game and save data…", 16, Ui.MUTED);
            body.addView(new ProgressBar(this));
        } else if (profile == null) {
            LinearLayout source = new LinearLayout(this);
            // Switching the data source reloads the catalog, and loadCatalog also drops any
            // pending edits.
            source.addView(Ui.button(this, "Original game", !modded, () -> {
                modded = false;
                loadCatalog();
            }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            source.addView(Ui.button(this, "Enabled mods", modded, () -> {
                modded = true;
                loadCatalog();
            }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            body.addView(source);

            label(modded
                    ? "Your profiles · editing with enabled mods"
                    : "Your profiles · editing with original game data",
                    18, Ui.INK);
            if (catalog != null) {
                int count = 0;
                // Profiles are the subfolders of root/SAVE whose names start with "P" and that
                // contain a USERDATA file, listed in name order.
                File[] folders = new File(catalog.optString("root"), "SAVE").listFiles();
                if (folders != null) {
                    Arrays.sort(folders, Comparator.comparing(File::getName));
                    for (File folder : folders) {
                        if (folder.isDirectory() && folder.getName().startsWith("P")
                                && new File(folder, "USERDATA").isFile()) {
                            count++;
                            button(SaveEditorStore.name(folder), false, () -> open(folder));
                        }
                    }
                }
                if (count == 0) {
                    label("No saved profiles yet. Save a career in the game first.", 16, Ui.MUTED);
                }
            }
            if (!message.isEmpty()) {
                label(message, 15, Ui.ORANGE);
            }
        } else {
            label(SaveEditorStore.name(profile)
                    + (modded ? " · Enabled mods" : " · Original game"), 21, Ui.INK);
            LinearLayout tabs = new LinearLayout(this);
            String[] names = {"Money", "Cars", "Respect"};
            for (String name : names) {
                tabs.addView(Ui.button(this, name, tab.equals(name), () -> {
                    tab = name;
                    render();
                }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            body.addView(tabs);

            if (tab.equals("Money")) {
                // Formatted with US grouping, so for example 1234567 shows as $1,234,567.
                label("Saved balance: $" + String.format(
                        Locale.US, "%,d", saved.optInt("money")), 16, Ui.MUTED);
                number("New balance ($)", money, value -> money = value);
                button("Add $10,000", false, () -> {
                    try {
                        // Adds 10,000, capped at 999,999,999; for example, 999,995,000 becomes
                        // 999,999,999. Empty text fails to parse and shows an error instead.
                        money = Long.toString(Math.min(999_999_999L, Long.parseLong(money) + 10_000L));
                        render();
                    } catch (NumberFormatException ignored) {
                        error("Enter a balance first.");
                    }
                });
            } else if (tab.equals("Respect")) {
                label("Set respect for each rival crew (0–1,500).", 16, Ui.MUTED);
                label("Race results and host challenges stay unchanged. The game applies its normal respect thresholds and minimums.", 14, Ui.MUTED);
                for (int index = 0; index < 8; index++) {
                    // Copies the loop index so that each callback writes its own slot.
                    int leader = index;
                    number(LEADERS[index], respect[index], value -> respect[leader] = value);
                }
            } else {
                JSONArray garage = saved.optJSONArray("garage");
                // The 55-car limit matches the check in chooseCar.
                label("Your garage · " + garage.length() + " / 55 cars", 18, Ui.INK);
                for (int index = 0; index < garage.length(); index++) {
                    label(garage.optString(index), 16, Ui.MUTED);
                }
                button("Add a car…", false, this::chooseCar);
                for (int index = 0; index < added.size(); index++) {
                    // After a removal, later indexes shift, but render rebuilds every button, so
                    // the captured indexes match the list again.
                    int pending = index;
                    button("Remove pending: " + carName(added.get(pending)), false, () -> {
                        added.remove(pending);
                        render();
                    });
                }
            }
            label("A recovery copy is created before each change. Existing cars and race results are kept.", 14, Ui.MUTED);
            button("Restore previous editor backup…", false, this::restore);
        }

        LinearLayout buttons = new LinearLayout(this);
        // Uses onBackPressed, so leaving an open profile still asks for confirmation.
        Button back = Ui.button(this, profile == null
                ? "Back to launcher" : "Choose another profile", false, this::onBackPressed);
        back.setEnabled(!busy);
        buttons.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (profile != null) {
            Button review = Ui.button(this, "Review changes", true, this::review);
            review.setEnabled(!busy);
            buttons.addView(review, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        setContentView(root);
    }

    /**
     * Refuses once saved cars plus queued cars reach 55. The picker shows catalog cars sorted by
     * name, and the tapped index looks up that same sorted list, so the stored model matches the
     * name shown. The same car can be queued more than once.
     */
    private void chooseCar() {
        if (saved.optJSONArray("garage").length() + added.size() >= 55) {
            error("Your garage is full (55 cars).");
            return;
        }

        JSONArray items = catalog.optJSONArray("cars");
        ArrayList<JSONObject> cars = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            cars.add(items.optJSONObject(index));
        }
        cars.sort(Comparator.comparing(car -> car.optString("name")));
        String[] names = new String[cars.size()];
        for (int index = 0; index < names.length; index++) {
            names[index] = cars.get(index).optString("name");
        }
        new AlertDialog.Builder(this)
                .setTitle("Add a stock car to your garage")
                .setItems(names, (dialog, which) -> {
                    added.add(cars.get(which).optString("model"));
                    render();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * NumberFormatException is a subclass of IllegalArgumentException, so an empty field reaches
     * the catch below. Only changed respect values are range-checked: a saved 1600 that is left
     * untouched passes, while changing it to 1601 fails. If nothing differs from the save, nothing
     * is offered to apply.
     */
    private void review() {
        try {
            int balance = Integer.parseInt(money);
            int[] values = new int[8];
            // The balance is always checked, even when it is unchanged.
            if (balance < 0 || balance > 999_999_999) {
                throw new IllegalArgumentException("Balance must be 0–999,999,999.");
            }

            StringBuilder summary = new StringBuilder();
            if (balance != saved.optInt("money")) {
                summary.append("Money: $").append(saved.optInt("money")).append(" → $").append(balance).append('\n');
            }
            for (int index = 0; index < 8; index++) {
                values[index] = Integer.parseInt(respect[index]);
                // Only changed values are range-checked.
                if (values[index] != saved.optJSONArray("respect").optInt(index)
                        && (values[index] < 0 || values[index] > 1500)) {
                    throw new IllegalArgumentException("Respect must be 0–1,500.");
                }

                if (values[index] != saved.optJSONArray("respect").optInt(index)) {
                    summary.append(LEADERS[index]).append(": ")
                            .append(saved.optJSONArray("respect").optInt(index)).append(" → ")
                            .append(values[index]).append('\n');
                }
            }
            for (String car : added) {
                summary.append("Add: ").append(carName(car)).append('\n');
            }
            if (summary.length() == 0) {
                error("There are no changes to apply.");
                return;
            }

            // Copies the queue now, so later changes to added don't alter what this dialog
            // applies.
            String[] carsToAdd = added.toArray(new String[0]);
            new AlertDialog.Builder(this)
                    .setTitle("Apply changes to " + SaveEditorStore.name(profile) + "?")
                    .setMessage(summary + "\nA recovery backup will be kept automatically.")
                    .setNegativeButton("Keep editing", null)
                    .setPositiveButton("Back up and apply", (dialog, which) ->
                            apply(balance, values, carsToAdd))
                    .show();
        } catch (IllegalArgumentException error) {
            error(error instanceof NumberFormatException ? "Fill in every number before continuing." : error.getMessage());
        }
    }

    /**
     * Captures profile and snapshot before the task starts, because UI-thread code can reset them.
     * The catalog is reloaded and compared as JSON text; any difference aborts the edit. The
     * native editor builds new bytes from the snapshot, and the store writes them only if the file
     * still matches it.
     */
    private void apply(int balance, int[] values, String[] carsToAdd) {
        File directory = profile;
        byte[] original = snapshot;
        work(() -> {
            JSONObject current = new JSONObject(NativeBridge.saveCatalog(getFilesDir().getPath(), modded));
            if (!current.toString().equals(catalog.toString())) {
                throw new IOException("The enabled mods changed. Reopen the editor.");
            }
            byte[] edited = NativeBridge.editSave(getFilesDir().getPath(),
                    modded, original, balance, values, carsToAdd);
            SaveEditorStore.apply(getFilesDir(), directory, original, edited);
            // Goes back to the profile list but keeps the catalog. A non-empty job status still
            // replaces this message when the poller finishes.
            runOnUiThread(() -> {
                profile = null;
                snapshot = null;
                added.clear();
                message = "Changes saved. A recovery backup is available when you reopen this profile.";
            });
        });
    }

    /**
     * Finds this profile's newest backup. inspectSave's result is ignored; an exception from it
     * stops the restore before anything is written. The current snapshot is passed as the expected
     * content, so the save being replaced becomes a new backup.
     */
    private void restore() {
        new AlertDialog.Builder(this)
                .setTitle("Restore the previous editor backup?")
                .setMessage("This replaces this profile with its most recent editor backup. Your current save will be backed up first.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Restore", (dialog, which) -> work(() -> {
                    File backup = SaveEditorStore.latest(getFilesDir(), profile);
                    if (backup == null) {
                        throw new IOException("No editor backup exists for this profile yet.");
                    }

                    byte[] data = SaveEditorStore.read(backup);
                    NativeBridge.inspectSave(getFilesDir().getPath(), modded, data);
                    SaveEditorStore.apply(getFilesDir(), profile, snapshot, data);
                    runOnUiThread(() -> {
                        profile = null;
                        snapshot = null;
                        added.clear();
                        message = "Previous save restored.";
                    });
                }))
                .show();
    }

    /**
     * Ignored while a task runs. From the list it closes the screen. In the editor it asks first,
     * then clears the profile and the queue but keeps the catalog, so the list redraws without a
     * reload.
     */
    @Override public void onBackPressed() {
        if (busy) {
            return;
        }

        if (profile == null) {
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Leave this profile?")
                .setMessage("Any edits you have not applied will be discarded.")
                .setNegativeButton("Keep editing", null)
                .setPositiveButton("Leave", (dialog, which) -> {
                    profile = null;
                    snapshot = null;
                    added.clear();
                    render();
                })
                .show();
    }
}
