/*
 * Builds the app's screens in code rather than from layout files. Static helpers create views,
 * apply one palette of opaque ARGB colors, and turn density-independent sizes into pixels through
 * dp. A screen starts with editor, which styles the window, installs a padded root column with a
 * header row, and returns that column. Callers then append rows with add, divider, section and
 * spinner. Every button shares one state-driven look through style, and any existing Button can be
 * given that look by calling style on it.
 */
package org.dormenex.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

final class Ui {
    static final int PAPER = 0xfff1eee7;
    static final int INK = 0xff22272a;
    static final int ORANGE = 0xffd84617;
    static final int MUTED = 0xff657075;
    static final int WHITE = 0xffffffff;
    static final int LINE = 0xffd5d6d0;

    /**
     * Multiplies by the display density and rounds to the nearest pixel; at a density of 2.625,
     * dp(context, 48) gives 126.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static TextView label(Context context, String text, int size, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        // The one-argument setTextSize takes scaled pixels, so every size passed here follows the
        // user's font scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(context, 4), 0, dp(context, 8));
        return view;
    }

    static TextView title(Context context, String text) {
        TextView view = label(context, text, 28, INK);
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return view;
    }

    static GradientDrawable background(Context context, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 8));
        // Passing 0 for stroke means no border; 0 is fully transparent, so it doubles as the
        // "none" value.
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static void style(Button button, boolean primary) {
        Context context = button.getContext();
        // A StateListDrawable uses the first entry whose states match, so order matters: focus
        // wins over pressed, and the empty set must come last to catch every other state. The
        // negative attribute means "not enabled". The colors array and the text colors below must
        // line up with these states index by index.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_focused},
            new int[]{android.R.attr.state_pressed},
            new int[]{-android.R.attr.state_enabled},
            new int[]{}
        };
        StateListDrawable drawable = new StateListDrawable();
        int[] colors = {0xffffd6bd, 0xffedb090, 0xffdfdfd8, primary ? ORANGE : WHITE};
        for (int index = 0; index < states.length; index++) {
            GradientDrawable shape = background(context, colors[index],
                index == 0 ? ORANGE : (primary ? 0 : LINE));
            // Widens the focused shape's 1dp border from background to a 3dp ring, so keyboard
            // focus stays visible.
            if (index == 0) shape.setStroke(dp(context, 3), ORANGE);
            drawable.addState(states[index], shape);
        }
        // Drops the platform's default raised shadow and press animation, so only the flat state
        // drawable shows.
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setBackground(drawable);
        button.setTextColor(new ColorStateList(states, new int[]{INK, INK, MUTED, primary ? WHITE : INK}));
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinHeight(dp(context, 48));
        // TextView and View keep separate minimum heights, so both are set to keep the touch
        // target at least 48dp tall.
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
    }

    static Button button(Context context, String text, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(text);
        style(button, primary);
        // The action is not checked here; a null Runnable fails only when the button is clicked.
        button.setOnClickListener(view -> action.run());
        return button;
    }

    static void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each child added this way fills the parent's width and is followed by a 10dp gap.
        params.bottomMargin = dp(parent.getContext(), 10);
        parent.addView(child, params);
    }

    static void divider(LinearLayout parent) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(parent.getContext(), 1));
        params.setMargins(0, dp(parent.getContext(), 12), 0, dp(parent.getContext(), 12));
        parent.addView(line, params);
    }

    static LinearLayout section(Context context, String title, String detail) {
        LinearLayout section = column(context);
        section.addView(title(context, title));
        // detail must not be null; an empty string leaves out the muted subtitle.
        if (!detail.isEmpty()) section.addView(label(context, detail, 15, MUTED));
        return section;
    }

    static void insets(View root, int padding) {
        // Each time insets arrive, the padding is rebuilt from the dp value plus the system bar
        // insets, so content clears the status and navigation bars. In editor this replaces the
        // 18/12dp padding set just before. Returning the insets unchanged leaves them available to
        // other handlers.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Context context = view.getContext();
            view.setPadding(
                dp(context, padding) + insets.getSystemWindowInsetLeft(),
                dp(context, padding) + insets.getSystemWindowInsetTop(),
                dp(context, padding) + insets.getSystemWindowInsetRight(),
                dp(context, padding) + insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    static LinearLayout editor(Activity activity, String title, Runnable save) {
        // The light status bar flag switches the bar's icons to dark, so they stay readable on the
        // light PAPER color.
        activity.getWindow().setStatusBarColor(PAPER);
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout root = column(activity);
        root.setBackgroundColor(PAPER);
        root.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
        insets(root, 16);
        LinearLayout header = new LinearLayout(activity);
        Button back = button(activity, "Back", false, activity::finish);
        back.setPadding(dp(activity, 4), 0, dp(activity, 4), 0);
        back.setSingleLine(true);
        // Back and Save both get a fixed 72x48dp slot. The heading has zero width and weight 1, so
        // it takes whatever width is left between them.
        header.addView(back, new LinearLayout.LayoutParams(
            dp(activity, 72), dp(activity, 48)));
        TextView heading = title(activity, title);
        // Below 600dp of width, the heading shrinks from 28 to 21, so it fits between the two
        // buttons.
        if (activity.getResources().getConfiguration().screenWidthDp < 600)
            heading.setTextSize(21);
        heading.setPadding(dp(activity, 10), 0, 0, 0);
        header.addView(heading, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (save != null) header.addView(button(activity, "Save", true, save),
            new LinearLayout.LayoutParams(dp(activity, 72), dp(activity, 48)));
        root.addView(header);
        // Replaces the activity's whole content. Callers add their rows to the returned root, and
        // those rows appear below the header.
        activity.setContentView(root);
        return root;
    }

    static Spinner spinner(Context context, String[] labels) {
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
            android.R.layout.simple_spinner_dropdown_item, labels) {
            @Override public View getView(int position, View view,
                    ViewGroup parent) {
                TextView text = (TextView) super.getView(position, view, parent);
                text.setTextColor(INK);
                text.setTextSize(15);
                text.setPadding(dp(context, 12), dp(context, 12),
                    dp(context, 12), dp(context, 12));
                return text;
            }
            @Override public View getDropDownView(int position, View view,
                    ViewGroup parent) {
                TextView text = (TextView) super.getDropDownView(position, view, parent);
                text.setTextColor(INK);
                text.setBackgroundColor(WHITE);
                text.setMinHeight(dp(context, 48));
                return text;
            }
        };
        spinner.setAdapter(adapter);
        spinner.setBackground(background(context, WHITE, LINE));
        return spinner;
    }
}
