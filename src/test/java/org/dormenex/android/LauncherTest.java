package org.dormenex.android;

import static org.dormenex.android.Screens.*;
import static org.junit.Assert.*;

import android.widget.LinearLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private File files;

    @Before
    public void reset() {
        ImportJob.status = "";
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Job 1: interrupted swaps are recovered before the first render; the last error shows once. */
    @Test
    public void startRecoversInterruptedSwapsAndShowsLastErrorOnce() throws Exception {
        installGame(new File(files, "game-previous"));
        write(files, "mods-previous/neon/mod.ini", "version=1\nkind=assets\n");
        write(files, "save-previous/saves/SAVE/P1/juicey.dat", "before restore");
        write(files, "save-previous/ready", "");
        write(files, "saves/SAVE/P1/juicey.dat", "half restored");
        write(files, "last-error.txt", "Game crashed");
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String shown = text(launcher);
        assertTrue(shown, shown.contains("Back in the driver's seat"));
        assertTrue(shown.contains("Last launch: Game crashed"));
        assertTrue(shown.contains("1 of 1 mods enabled"));
        assertEquals("before restore", read(files, "saves/SAVE/P1/juicey.dat"));
        assertFalse(new File(files, "save-previous").exists());
        assertFalse(new File(files, "last-error.txt").exists());
        assertNotNull(launcher.getDrawable(R.drawable.juiced_original));
        click(launcher, "Mods");
        assertTrue(text(launcher).contains("Make it yours"));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) find(launcher, "Play").getParent()).getOrientation());
    }

    @Test
    @Config(qualifiers = "w720dp-h480dp")
    public void wideScreenStacksTheTabsInAColumn() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) find(launcher, "Play").getParent()).getOrientation());
    }
}
