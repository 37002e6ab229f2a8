/*
 * Builds the launcher's whole interface in code and rebuilds it from scratch whenever the page,
 * the screen configuration or the background job state changes. render() makes a fresh view tree
 * each time and writes into the content field, which heading, section, note and action append to;
 * some branches point content at an inner column or row for a while and then put it back. While
 * the activity is resumed, a Handler loop polls the shared static ImportJob fields every 350 ms.
 * Pickers started with request codes 1 to 5 come back in onActivityResult, which hands imports,
 * mod changes and backups to ImportJob.start, checking results through NativeBridge.validate.
 */
package org.dormenex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.support.Main;

import io.avm.r7.s;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class LauncherActivity extends Activity {
	/**
	 * Made with the no-argument constructor while the activity is being created, so it is bound to
	 * the main thread and refresh always runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Name of the selected tab. Any value other than Play, Mods, Controls or Saves falls through
	 * to the Settings branch of render().
	 */
	private String page = "Play";
	/**
	 * Container that the helper methods append to. It is replaced on every render and redirected
	 * to inner columns while a page is built.
	 */
	private LinearLayout content;
	private TextView status;
	/**
	 * Empty string never equals a real state key, because every key is either "busy" or starts
	 * with "idle:", so clearing it forces a full render on the next tick.
	 */
	private String lastState = "";
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			// While busy, the status text is left out of the key, so progress messages such as
			// "Reading mods · 3 MiB" only update the label and do not rebuild the tree.
			String state = ImportJob.busy ? "busy" : "idle:" + ImportJob.status;
			if (!state.equals(lastState)) {
				lastState = state;
				// A change such as "busy" to "idle:Saves exported." rebuilds everything, so
				// buttons disabled during the job are enabled again.
				render();
			} else if (status != null) {
				status.setText(ImportJob.status);
				status.setVisibility(ImportJob.status.isEmpty() ? View.GONE : View.VISIBLE);
			}
			// Reschedules itself; only the removeCallbacks in onPause stops the loop.
			handler.postDelayed(this, 350);
		}
	};

	/**
	 * Converts dp to pixels with rounding; at density 2.75, dp(16) = round(44.0) = 44.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private File game() { return new File(getFilesDir(), "game"); }
	private File mods() { return new File(getFilesDir(), "mods"); }

	@Override
	public void onCreate(Bundle saved) {
		Main.Start(this);
		s.g(this);
		super.onCreate(saved);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The lock path is set before the recover calls and before any job can be started from
		// this activity.
		ImportJob.lockFile = new File(getFilesDir(), "installation.lock");
		// Restores the tab after recreation and falls back to Play.
		if (saved != null) page = saved.getString("page", "Play");
		// Recovery runs for mods, then game data, then saves. The first IOException skips the
		// remaining steps, and its message becomes the status.
		try {
			ModStore.recover(getFilesDir());
			GameDataImport.recover(getFilesDir());
			SaveBackup.recover(getFilesDir());
		} catch (IOException recovery) {
			ImportJob.status = recovery.getMessage();
		}
		// Rendering comes last, so any recovery error is already in the status label.
		render();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding here applies the 600 dp width test again after a rotation or resize.
		render();
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putString("page", page);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A message from the previous launch is shown once and then deleted. If reading fails, the
		// file stays and the status is unchanged.
		File error = new File(getFilesDir(), "last-error.txt");
		if (error.isFile()) {
			try {
				ImportJob.status = "Last launch: " + new String(Files.readAllBytes(error.toPath()), StandardCharsets.UTF_8);
				error.delete();
			} catch (IOException ignored) {}
		}
		// Forces a full render on the first tick after resuming, so state changed by other
		// activities (for example a saved touch layout) is reloaded.
		lastState = "";
		handler.post(refresh);
	}

	/**
	 * Stops polling while paused, so nothing is rendered in the background.
	 */
	@Override public void onPause() { handler.removeCallbacks(refresh); super.onPause(); }

	private void render() {
		// The old tree is about to be thrown away, so focus is remembered by button label and
		// matched again in the new tree at the end.
		View previousFocus = getCurrentFocus();
		String focusedLabel = previousFocus instanceof Button ? ((Button) previousFocus).getText().toString() : "";
		// Wide screens get a 146 dp navigation column with vertical tabs on the left. Narrow
		// screens get a top bar whose five tabs share one row.
		boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		root.setBackgroundColor(Ui.INK);
		Ui.insets(root, 0);

		LinearLayout nav = Ui.column(this);
		nav.setPadding(dp(16), dp(18), dp(16), dp(12));
		TextView brand = Ui.label(this, "DormeNex", 24, Ui.WHITE);
		brand.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.juiced_original);
		logo.setContentDescription("Juiced original game icon");
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		nav.addView(logo, new LinearLayout.LayoutParams(dp(48), dp(48)));
		brand.setTextSize(18);
		brand.setTypeface(Typeface.DEFAULT_BOLD);
		nav.addView(brand);
		LinearLayout tabs = new LinearLayout(this);
		tabs.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		nav.addView(tabs);
		for (String item : new String[]{"Play", "Mods", "Controls", "Saves", "Settings"}) {
			// The lambda captures this item's label, sets it as the page and rebuilds the tree.
			Button tab = Ui.button(this, item, page.equals(item), () -> { page = item; render(); });
			if (!wide) { tab.setPadding(0, 0, 0, 0); tab.setTextSize(13); tab.setSingleLine(true); }
			// Tabs that are not selected are drawn flat in INK. The focus listener lightens their
			// background so D-pad and gamepad navigation stays visible; the selected tab keeps the
			// primary style from Ui.button.
			if (!page.equals(item)) {
				tab.setBackgroundColor(Ui.INK);
				tab.setTextColor(Ui.WHITE);
				tab.setOnFocusChangeListener((v, focused) ->
					tab.setBackground(Ui.background(this, focused ? 0xff465054 : Ui.INK, 0)));
			}
			// Wide: full width and 48 dp tall with no weight. Narrow: width 0 with weight 1, so
			// the five tabs split the row equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0, dp(48), wide ? 0 : 1);
			lp.bottomMargin = dp(8);
			tabs.addView(tab, lp);
		}
		root.addView(nav, new LinearLayout.LayoutParams(wide ? dp(146) : ViewGroup.LayoutParams.MATCH_PARENT, wide ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setBackgroundColor(Ui.PAPER);
		// Weight 1 along the root's orientation gives the scroll area all the space the nav
		// leaves.
		root.addView(scroll, new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1));
		content = Ui.column(this);
		content.setPadding(dp(wide ? 28 : 20), dp(20), dp(wide ? 28 : 20), dp(24));
		scroll.addView(content);

		// Worked out once per render; it gates most actions on every page.
		boolean installed = GameDataImport.valid(game());
		boolean idle = !ImportJob.busy;
		// The refresh loop updates this label in place between full renders.
		status = Ui.label(this, ImportJob.status, 14, Ui.ORANGE);
		status.setVisibility(ImportJob.status.isEmpty() ? View.GONE : View.VISIBLE);
		content.addView(status);
		if (ImportJob.busy) {
			ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			progress.setIndeterminate(true);
			Ui.add(content, progress);
			// Enabled whatever idle is, so a running job can always be asked to stop through the
			// shared cancel flag.
			action("Cancel import", false, () -> ImportJob.cancel = true, true);
		}

		if (page.equals("Play")) {
			heading(installed ? "Back in the driver's seat" : "Your game. Your garage.",
				installed ? "Juiced is installed and ready to race." : "Import your copy of Juiced to get started.");
			if (installed) {
				// In wide mode content is pointed at the shortcuts column, so later actions land
				// beside the play panel; it is reset at the end of this branch.
				LinearLayout target = content;
				LinearLayout playPanel = Ui.column(this);
				playPanel.setPadding(dp(20), dp(16), dp(20), dp(16));
				playPanel.setBackground(Ui.background(this, Ui.INK, 0));
				TextView title = Ui.label(this, "Juiced", 44, Ui.WHITE);
				title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
				playPanel.addView(title);
				playPanel.addView(Ui.label(this, "Build a crew. Fill your garage. Own the streets.", 15, 0xffc8ceca));
				Button start = Ui.button(this, "Start playing", true, () -> launch("game"));
				// Disabled while a job runs; the refresh loop re-renders and enables it when the
				// job finishes.
				start.setEnabled(idle);
				Ui.add(playPanel, start);
				if (wide) {
					LinearLayout split = new LinearLayout(this);
					split.setGravity(Gravity.TOP);
					// Weights 1.2 to 1 give the play panel about 55% of the row (1.2 / 2.2).
					split.addView(playPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
					LinearLayout shortcuts = Ui.column(this);
					shortcuts.setPadding(dp(20), 0, 0, 0);
					split.addView(shortcuts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					Ui.add(target, split);
					content = shortcuts;
				} else Ui.add(target, playPanel);
				action("Quick race", false, () -> launch("race"), idle);
				List<File> installedMods = ModStore.packages(mods());
				int active = 0;
				// A package counts as enabled when it has no "disabled" marker file; three
				// packages with one marker give "2 of 3 mods enabled".
				for (File mod : installedMods) if (!new File(mod, "disabled").exists()) active++;
				note(active + " of " + installedMods.size() + " mods enabled. Manage your collection in Mods.");
				// The mode string ("game", "race" or "stock") goes to JuicedActivity as the "mode"
				// extra.
				action("Play original game", false, () -> launch("stock"), idle);
				content = target;
			} else {
				note("Choose juiced.zip from your files. The app checks the game before installing it; your ZIP stays untouched.");
				action("Choose juiced.zip", true, () -> pick(1), idle);
				Ui.divider(content);
				note("You will need your own PC game files and at least 3 GB of free space. Mods can be added after installation.");
			}
		} else if (page.equals("Mods")) {
			heading("Make it yours", "Install packages, then choose what you want in your game.");
			LinearLayout target = content;
			// A horizontal row makes action() give each button an equal share of the width.
			if (wide) {
				LinearLayout buttonRow = new LinearLayout(this);
				buttonRow.setOrientation(LinearLayout.HORIZONTAL);
				Ui.add(content, buttonRow);
				content = buttonRow;
			}
			action("Add mods from ZIP", true, () -> pick(2), installed && idle);
			action("Choose a mods folder", false, () -> pick(3), installed && idle);
			// Shown only after a folder tree URI has been stored by the code 3 result. The click
			// reads the preference again, so it uses the stored value at click time.
			if (!getPreferences(MODE_PRIVATE).getString("mods-tree", "").isEmpty()) action(
				"Refresh linked folder", false, () -> importMods(Uri.parse(getPreferences(MODE_PRIVATE).getString("mods-tree", "")), true), installed && idle);
			content = target;
			if (!installed) note("Install Juiced from Play before adding mods.");
			Ui.divider(content);
			List<File> all = ModStore.packages(mods());
			if (all.isEmpty()) note("No packages yet. Add a ZIP or select a folder containing your mods.");
			// An IOException from one package's manifest replaces that row with its message; the
			// other packages are still listed.
			for (File mod : all) try {
				Properties manifest = ModStore.manifest(mod);
				boolean disabled = new File(mod, "disabled").exists();
				LinearLayout row = new LinearLayout(this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(0, dp(8), 0, dp(8));
				LinearLayout text = Ui.column(this);
				// The name falls back to the directory name, and the description falls back to
				// built-in text keyed by that name.
				text.addView(Ui.label(this, manifest.getProperty("name", mod.getName()), 18, Ui.INK));
				text.addView(Ui.label(this, manifest.getProperty("description", modDescription(mod.getName())), 13, Ui.MUTED));
				row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				// Drawn as primary while enabled; a click runs toggle() as a background job.
				Button toggle = Ui.button(this, disabled ? "Disabled" : "Enabled", !disabled, () -> toggle(mod));
				toggle.setContentDescription((disabled ? "Enable " : "Disable ") + manifest.getProperty("name", mod.getName()));
				toggle.setEnabled(idle);
				row.addView(toggle, new LinearLayout.LayoutParams(dp(108), dp(48)));
				Ui.add(content, row);
			} catch (IOException invalid) { note(invalid.getMessage()); }
			if (!all.isEmpty()) action("Check active mods", false, this::validate, installed && idle);
		} else if (page.equals("Controls")) {
			heading("Choose how you drive", "Use the screen, a handheld's built-in controls or a connected gamepad.");
			LinearLayout target = content;
			// Both columns stay null on narrow screens, and later steps test for null to choose
			// between a column and a divider.
			LinearLayout leftColumn = null;
			LinearLayout rightColumn = null;
			if (wide) {
				LinearLayout controlRow = new LinearLayout(this);
				leftColumn = Ui.column(this);
				rightColumn = Ui.column(this);
				rightColumn.setPadding(dp(24), 0, 0, 0);
				controlRow.addView(leftColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				controlRow.addView(rightColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				Ui.add(target, controlRow);
				content = leftColumn;
			}
			section("Touch controls", "A menu pad and driving controls, with layouts you can move and remap.");
			// Loaded again on every render. Visibility 2 means hidden, 0 means automatic, and any
			// other value is shown as always visible.
			TouchConfig controls = TouchConfig.load(getFilesDir());
			Switch enabled = new Switch(this);
			enabled.setText("Touch controls enabled");
			enabled.setThumbTintList(new ColorStateList(
				new int[][]{{android.R.attr.state_checked}, new int[0]}, new int[]{Ui.ORANGE, Ui.MUTED}));
			enabled.setTrackTintList(new ColorStateList(
				new int[][]{{android.R.attr.state_checked}, new int[0]}, new int[]{0xffedb090, Ui.LINE}));
			enabled.setTextColor(Ui.INK);
			enabled.setTextSize(16);
			enabled.setMinHeight(dp(48));
			enabled.setChecked(controls.visibility != 2);
			enabled.setEnabled(idle);
			Ui.add(content, enabled);
			TextView mode = Ui.label(this, controls.visibility == 2 ? "Hidden. Your physical controller stays available."
				: controls.visibility == 0 ? "Automatic: hidden while a gamepad is connected."
				: "Always visible, including with a gamepad.", 14, Ui.MUTED);
			Ui.add(content, mode);
			// The listener is added after setChecked, so setting the first state does not write
			// the file. Switching writes only 0 or 2, so an always-visible setting becomes
			// automatic once the switch is turned back on. If saving fails, the old value is
			// restored and the tree rebuilt, so the switch shows what is on disk before the error
			// dialog opens.
			enabled.setOnCheckedChangeListener((button, checked) -> {
				int oldVisibility = controls.visibility;
				controls.visibility = checked ? 0 : 2;
				try {
					controls.save(getFilesDir());
					mode.setText(checked ? "Automatic: hidden while a gamepad is connected."
						: "Hidden. Your physical controller stays available.");
				} catch (IOException e) {
					controls.visibility = oldVisibility;
					render();
					new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("Close", null).show();
				}
			});
			action("Set up touch controls", true, () -> startActivity(new Intent(this, TouchActivity.class)), idle);
			// Wide: the gamepad section goes into the right column. Narrow: a divider separates it
			// from the touch section.
			if (rightColumn != null) content = rightColumn; else Ui.divider(content);
			section("Gamepad", "Steer with the left stick. RT accelerates, LT brakes and Start pauses.");
			action("Set up gamepad", false, () -> startActivity(new Intent(this, ControllerActivity.class)), idle);
			note("Team races: D-pad Up/Down raises/lowers teammate 1 intensity; Right/Left controls teammate 2. Hold Select (Back) + Up/Down for teammate 3. Each press changes one level.");
			note("Live button and stick testing is included in gamepad setup.");
			content = target;
		} else if (page.equals("Saves")) {
			heading("Your career, recovered", "Restore progress lost after a crash without starting over.");
			section("Save editor", "Adjust money and crew respect, or add cars from the selected game's roster. Your profiles stay available when mods change.");
			// Needs an installed game as well as no running job.
			action("Open save editor", true, () -> startActivity(new Intent(this, SaveEditorActivity.class)), installed && idle);
			note("Close the game before editing. Review your changes before applying; a recovery backup is created automatically.");
			section("Backups", "The editor keeps a recovery copy for each change. Reopen a profile to restore its previous editor backup. Export all saves from Settings for an external copy.");
		} else {
			heading("Keep your garage safe", "Manage game files, save backups and app information.");
			LinearLayout target = content;
			LinearLayout gameTools = null;
			LinearLayout backupTools = null;
			if (wide) {
				LinearLayout split = new LinearLayout(this);
				gameTools = Ui.column(this);
				backupTools = Ui.column(this);
				backupTools.setPadding(dp(24), 0, 0, 0);
				split.addView(gameTools, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				split.addView(backupTools, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				Ui.add(target, split);
				content = gameTools;
			}
			section("Game installation", installed ? "Juiced is installed. Replacing the game data keeps your saves." : "No game installed yet.");
			// Usable bytes divided by 2^30; 5,368,709,120 bytes shows as "5.0 GB". Locale.ROOT
			// keeps a dot as the decimal separator.
			note(String.format(Locale.ROOT, "%.1f GB available", getFilesDir().getUsableSpace() / 1073741824.0));
			action(installed ? "Replace game ZIP" : "Install game ZIP", false, () -> pick(1), idle);
			action("Check game files", false, this::validate, installed && idle);
			if (backupTools != null) content = backupTools;
			else Ui.divider(content);
			section("Saved games", "The original game and mods share your profiles. Export a backup before uninstalling the app.");
			// Asks the system to create a document with a suggested name; the chosen URI comes
			// back under request code 4.
			action("Export save backup", true, () -> {
				Intent backup = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				backup.setType("application/zip");
				backup.putExtra(Intent.EXTRA_TITLE, "DormeNex-saves.zip");
				startActivityForResult(backup, 4);
			}, idle);
			// Asks for confirmation before the picker opens, because restoring replaces local
			// saves; the picked file comes back as code 5.
			action("Restore save backup", false, () -> new AlertDialog.Builder(this)
				.setTitle("Restore saved games?")
				.setMessage("This replaces local saves with the backup you choose. Export your current saves first if you want to keep them.")
				.setNegativeButton("Cancel", null).setPositiveButton("Choose backup", (d, i) -> pick(5)).show(), idle);
			content = target;
			Ui.divider(content);
			String version = "unknown";
			// Stays "unknown" if the package lookup fails.
			try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException ignored) {}
			section("About DormeNex", "Version " + version + " · Native Android engine");
			// Enabled even during a job, since it only reads bundled assets.
			action("Open-source licenses", false, this::licenses, true);
		}
		setContentView(root);
		// Runs after setContentView so the new buttons are attached and can take focus.
		if (!focusedLabel.isEmpty()) restoreFocus(root, focusedLabel);
	}

	/**
	 * Depth-first walk that requests focus on each enabled button with the label. With duplicate
	 * labels, the last match in walk order is asked last.
	 */
	private void restoreFocus(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label) && view.isEnabled()) view.requestFocus();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) restoreFocus(group.getChildAt(i), label);
		}
	}

	private void heading(String title, String body) { content.addView(Ui.title(this, title)); note(body); }

	private void section(String title, String body) {
		TextView label = Ui.label(this, title, 20, Ui.INK);
		label.setTypeface(null, Typeface.BOLD);
		content.addView(label);
		note(body);
	}

	private void note(String text) { content.addView(Ui.label(this, text, 15, Ui.MUTED)); }

	/**
	 * Inside a horizontal row a button gets width 0, weight 1 and an 8 dp right margin, so buttons
	 * share the row; otherwise Ui.add places it.
	 */
	private void action(String label, boolean primary, Runnable onClick, boolean enabled) {
		Button button = Ui.button(this, label, primary, onClick);
		button.setEnabled(enabled);
		if (content.getOrientation() == LinearLayout.HORIZONTAL) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			lp.rightMargin = dp(8);
			content.addView(button, lp);
		} else Ui.add(content, button);
	}

	/**
	 * Fallback descriptions used only when a package's manifest has no description; unknown
	 * directory names get the generic text.
	 */
	private String modDescription(String name) {
		switch (name) {
			case "host-pink-slips": return "Host a 1v1 car wager against a rival with at least 600 respect.";
			case "controls": return "Modern keyboard bindings.";
			case "wheels": return "More wheel choices for your builds.";
			case "ferrari": return "Add the Ferrari 458 to your car collection.";
			case "neon": return "Customize underglow colours.";
			case "driver-photo": return "Use your own driver portrait.";
			case "custom-logo": return "Import a custom crew logo.";
			default: return "Optional game package.";
		}
	}
	private void launch(String mode) { startActivity(new Intent(this, JuicedActivity.class).putExtra("mode", mode)); }

	/**
	 * Request codes: 1 game ZIP, 2 mods ZIP, 3 mods folder, 5 backup to restore; 4 is started by
	 * the export action. A tree picker takes no category or type. The persistable flag lets
	 * onActivityResult keep the folder grant.
	 */
	private void pick(int code) {
		Intent intent = new Intent(code == 3
			? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT);
		if (code != 3) { intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*"); }
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		startActivityForResult(intent, code);
	}

	/**
	 * Paths are read on the UI thread before the job starts. An empty string is passed as the mods
	 * path when no mods directory exists.
	 */
	private void validate() {
		File gameRoot = game(), modsRoot = mods();
		ImportJob.start(() -> NativeBridge.validate(gameRoot.getPath(), modsRoot.isDirectory() ? modsRoot.getPath() : ""));
	}

	/** Flips the package's disabled marker and puts it back if validation fails. */
	private void toggle(File target) {
		// Paths are captured outside the lambda so the job never calls activity methods off the UI
		// thread.
		File files = getFilesDir(), gameRoot = game();
		ImportJob.start(() -> {
			File marker = new File(target, "disabled");
			boolean wasDisabled = marker.exists();
			// The marker is changed first, then the whole mods directory is checked in its new
			// state.
			if (wasDisabled) { if (!marker.delete()) throw new IOException("Cannot enable package"); }
			else if (!marker.createNewFile()) throw new IOException("Cannot disable package");
			try {
				String result = NativeBridge.validate(gameRoot.getPath(), new File(files, "mods").getPath());
				// Any result not starting with "OK:" is treated as failure, and its full text
				// becomes the error message.
				if (!result.startsWith("OK:")) throw new IOException(result);
				return result;
			} catch (Exception | LinkageError failure) {
				if (wasDisabled) marker.createNewFile(); else marker.delete();
				throw failure;
			}
		});
	}

	private void importMods(Uri source, boolean folder) {
		File files = getFilesDir(); ContentResolver resolver = getContentResolver();
		ImportJob.start(() -> {
			// The staging directory is wiped before use, and the finally block removes it again on
			// success or failure.
			File staging = new File(files, "mods-import");
			ModStore.delete(staging); staging.mkdirs();
			try {
				if (folder) new FolderImport().copy(resolver, source, staging);
				else try (InputStream in = resolver.openInputStream(source)) {
					if (in == null) throw new IOException("Cannot open ZIP");
					// Progress uses integer MiB; 5,500,000 bytes shows as 5 MiB.
					ModStore.unpack(in, staging, bytes -> ImportJob.progress("Reading mods · " + (bytes / (1024 * 1024)) + " MiB"));
				}
				ImportJob.progress("Validating mods against your game…");
				// ModStore.install gets a callback that validates the staged active set against
				// the installed game; its return value becomes the job's result.
				return ModStore.install(files, staging, active -> {
					String result = NativeBridge.validate(new File(files, "game").getPath(), active.getPath());
					ImportJob.progress("Activating validated mods…");
					return result;
				});
			} finally { ModStore.delete(staging); }
		});
	}

	@Override protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		// Cancelled pickers and results with no URI are ignored for every request code.
		if (result != RESULT_OK || data == null || data.getData() == null) return;
		Uri uri = data.getData();
		if (code == 3) {
			try {
				// Keeping the read grant lets "Refresh linked folder" open the tree again later.
				// If this fails, this import still runs and only the status warns.
				getContentResolver().takePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
				getPreferences(MODE_PRIVATE).edit().putString("mods-tree", uri.toString()).apply();
			} catch (SecurityException persistence) {
				ImportJob.status = "Folder must be selected again after restarting.";
			}
			importMods(uri, true);
		} else if (code == 2) importMods(uri, false);
		else if (code == 1) {
			File files = getFilesDir(); ContentResolver resolver = getContentResolver();
			ImportJob.start(() -> {
				try (InputStream in = resolver.openInputStream(uri)) {
					if (in == null) throw new IOException("Cannot open archive");
					// The progress callback reports the file count and integer MiB. The second
					// callback validates the extracted game directory and throws on any result
					// that is not "OK:".
					GameDataImport.extract(in, files, (children, bytes) ->
						ImportJob.progress("Importing game · " + children + " files · " + (bytes / (1024 * 1024)) + " MiB"),
						game -> {
							ImportJob.progress("Checking game data…");
							String validation = NativeBridge.validate(game.getPath(), "");
							ImportJob.progress("Activating validated game…");
							if (!validation.startsWith("OK:")) throw new IOException(validation);
						});
				}
				return "Game imported and validated. Ready to play.";
			});
		} else if (code == 4 || code == 5) {
			File files = getFilesDir(); ContentResolver resolver = getContentResolver();
			ImportJob.start(() -> {
				// Code 4 writes a new backup into the created document, and code 5 reads one back;
				// a null stream from either becomes an IOException.
				if (code == 4)
					try (OutputStream out = resolver.openOutputStream(uri)) {
						if (out == null) throw new IOException("Cannot create backup");
						SaveBackup.export(files, out);
					}
				else try (InputStream in = resolver.openInputStream(uri)) {
					if (in == null) throw new IOException("Cannot read backup");
					SaveBackup.restore(files, in);
				}
				return "Saves " + (code == 4
					? "exported." : "restored.");
			});
		}
	}

	private void licenses() {
		StringBuilder text = new StringBuilder();
		try {
			// Each bundled license file is added as its name followed by its lines. An IOException
			// appends its message, and the dialog is still shown.
			for (String file : getAssets().list("licenses")) {
				text.append("\n\n").append(file).append('\n');
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("licenses/" + file)))) {
					for (String line; (line = reader.readLine()) != null;) text.append(line).append('\n');
				}
			}
		} catch (IOException failure) { text.append(failure.getMessage()); }
		new AlertDialog.Builder(this).setTitle("Licenses").setMessage(text).setPositiveButton("Close", null).show();
	}
}
