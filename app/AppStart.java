import android.app.Activity;

import com.tellelix.LaunchTest;
import com.tellelix.vkquality.VkQualityUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android does: the startup provider first, then the activity
 * of the package's launch intent (LaunchTest.launch). Run with: mvn -q -Papp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = LaunchTest.launch(RuntimeEnvironment.getApplication());
        System.out.println("launched: " + activity.getClass().getName());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Unity command line: " + activity.getIntent().getStringExtra("unity"));
        System.out.println("boot info: " + VkQualityUnityPlayerActivity.bootInfo);
    }
}
