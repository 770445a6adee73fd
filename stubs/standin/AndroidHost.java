package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.zennoria.divememory.legacy.BaseActivity;
import com.zennoria.divememory.legacy.services.BluetoothService;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host that Robolectric plays, set up as a phone would be: Bluetooth LE on and allowed, the
 * app's BluetoothService bound on request, the dive-log server stand-in up on this machine with the
 * app's HTTP client pointed at it (its URLs unchanged), and the dive computer stand-in in range,
 * with a user, a product and two dives to start from.
 */
public class AndroidHost {
    public static final String USER = "diver01";
    public static final int PRODUCT_ID = 1001;
    public static final int MODEL_ID = 7;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final DiveLogServer server = new DiveLogServer();
    public final DiveComputer device = new DiveComputer("C4:7C:8D:6A:31:0E", "Divememory DM-100");

    /** The HTTP requests sent and not yet answered: the app's client runs them on mRequests. */
    private final AtomicInteger mPending = new AtomicInteger();
    private final ThreadPoolExecutor mRequests = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<>()) {
        @Override
        public void execute(Runnable request) {
            mPending.incrementAndGet();
            super.execute(request);
        }

        @Override
        protected void afterExecute(Runnable request, Throwable thrown) {
            mPending.decrementAndGet();
        }
    };

    public AndroidHost() throws IOException {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        // Android creates a bound service when it is first bound; Robolectric leaves that to the host.
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));

        BaseActivity.getHttp(null).setThreadPool(mRequests);
        DefaultHttpClient client = (DefaultHttpClient) BaseActivity.getHttp(null).getHttpClient();
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https",
                new PlainSocketFactory(host -> InetAddress.getLoopbackAddress()), server.getPort()));
        client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);

        server.users.add(USER);
        server.products.put(PRODUCT_ID, new DiveLogServer.Product(PRODUCT_ID, MODEL_ID, "DM-100", "DM100-0001001", "diver02", 0, 0));
        server.latestVersions.put(MODEL_ID, new int[] {105, 12});
        device.setInfo(MODEL_ID, "DM-100", PRODUCT_ID, "DM100-0001001", "diver02", 1, 104, "1.0.4", 12, "0.1.2");
        device.addDive(26, 7, 14, 10, 5, DiveComputer.sample(0, 1, 99, 0, 262),
                DiveComputer.sample(600, 1, 45, 182, 241), DiveComputer.sample(1500, 2, 0, 50, 240),
                DiveComputer.sample(1680, 3, 0, 50, 240), DiveComputer.sample(1800, 1, 99, 0, 243));
        device.addDive(26, 7, 14, 14, 40, DiveComputer.sample(0, 1, 99, 0, 255),
                DiveComputer.sample(900, 1, 60, 124, 238), DiveComputer.sample(1800, 1, 99, 0, 240));
        device.attach(adapter);
    }

    /** Runs the main thread's work until done() holds, for at most timeoutMs. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /**
     * Runs the main thread's work until every HTTP request sent so far is answered and its answer
     * handled, so that none is handled after this host is gone, on another test's main thread.
     */
    public void settle() {
        do {
            waitFor(() -> mPending.get() == 0, 10000);
            shadowOf(Looper.getMainLooper()).idle();
        } while (mPending.get() != 0);
    }

    /** The titles of the menu items that the action bar shows, in its bar or its overflow. */
    public static List<String> menuShown(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getTitle().toString());
            }
        }
        return shown;
    }
}
