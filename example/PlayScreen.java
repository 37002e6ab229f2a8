/*
 * Starts the app as Android would, LauncherActivity in Robolectric (the Android host here), and
 * prints what its screen shows. Run with: mvn -q test -Dtest=PlayScreen
 */
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dormenex.android.LauncherActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayScreen {
    @Test
    public void show() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(launcher.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                print(((ViewGroup) view).getChildAt(index));
    }
}
