package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.zennoria.divememory.ActivityStarterPackage;
import com.zennoria.divememory.ReactNativeFlipper;
import com.zennoria.divememory.legacy.DeviceControlActivity;
import com.zennoria.divememory.legacy.common.Prefer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Stand-in for React Native's part of the start: its JavaScript runtime can't run on the JVM, so
 * this does what it does and no more. It creates the React context, calls
 * ReactNativeFlipper.initializeFlipper as the app's start does, gets the native module through the
 * app's package, and calls ActivityStarter.connectDevice(userId, password, language) as the
 * JavaScript does, through the @ReactMethod the bridge finds. Robolectric plays Android, with the
 * stand-ins of AndroidHost up; the screen opens from the intent the module sent, and what it shows
 * is printed.
 */
public class ReactNativeStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            String[] args = {System.getProperty("userId"), System.getProperty("password"), System.getProperty("language")};
            AndroidHost host = new AndroidHost();
            ReactApplicationContext context = new ReactApplicationContext(host.app);
            ReactNativeFlipper.initializeFlipper(context, null);
            NativeModule module = new ActivityStarterPackage().createNativeModules(context).get(0);
            for (Method method : module.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals("connectDevice")) {
                    method.setAccessible(true);
                    method.invoke(module, args[0], args[1], args[2]);
                }
            }
            System.out.println("JavaScript called " + module.getName() + ".connectDevice(" + String.join(", ", args) + ")");

            Intent intent = shadowOf(host.app).getNextStartedActivity();
            DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
            // Until the server's answer is read: its progress dialog then goes, or the error alert shows.
            AndroidHost.waitFor(() -> host.server.received("POST /api/device/connect")
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()), 10000);

            System.out.println("Screen: " + activity.getTitle());
            System.out.println("Menu: " + AndroidHost.menuShown(activity));
            System.out.println("Stored user: " + Prefer.getUserId(activity));
            System.out.println("Server received: " + host.server.calls);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": "
                        + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
            }
            host.server.stop();
        }
    }
}
