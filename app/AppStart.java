import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.tellelix.StartupProvider;
import com.tellelix.vkquality.VkQualityUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android does: the startup provider first, then the activity
 * of the package's launch intent. Run with: mvn -q -Papp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(StartupProvider.class, "com.velsavio.realsniper.startup");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("launched: " + activity.getClass().getName());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Unity command line: " + activity.getIntent().getStringExtra("unity"));
        System.out.println("boot info: " + VkQualityUnityPlayerActivity.bootInfo);
    }
}
