/*
 * Stand-in for the phone's side (the host part) under Robolectric, shared by the start and the
 * tests: a fresh app process, Bluetooth LE switched on, the user's answers to permission requests,
 * and the services and activities the app starts, which Robolectric only records.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.act.WelcomeActivity;
import cn.net.zalvotia.clamptable.sevices.DownloadService;
import cn.net.zalvotia.clamptable.utils.UpdateUtils;
import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

public class Phone {

	/** Steps in which time passes, so that started services run in between. */
	private static final Duration STEP = Duration.ofMillis(50);

	public final Application app;
	public final BluetoothAdapter adapter;
	private ServiceController<MultimeterService> meterService;
	private final List<ServiceController<DownloadService>> downloads = new ArrayList<>();
	private static Path storage;
	/** The system's permission screen the app opened last, until it is answered. */
	private Intent permissionScreen;
	/** The activity built last, as the system holds it. */
	private ActivityController<? extends Activity> opened;
	private int startId;

	/**
	 * A phone with Bluetooth LE, switched on, and a fresh process for the app.
	 */
	public Phone() {
		resetProcess();
		resetStorage();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		readyMeterService();
	}

	/**
	 * Robolectric keeps static fields between runs in one JVM; a new process would not have them.
	 */
	private static void resetProcess() {
		SplineChartView.mInstance = null;
		setStatic(UpdateUtils.class, "instance", null);
		setStatic(MultimeterManager.class, "managerInstance", null);
		setStatic(MainActivity.class, "mBackKeyPressedTimes", 0);
		setStatic(DownloadService.class, "mHandler", null);
	}

	/**
	 * A phone's external storage keeps its place while the app runs; Robolectric gives each test
	 * another, which static paths from an earlier test (Config's update folder, FileProvider's
	 * roots) would miss. One place for the JVM, emptied for each new phone.
	 */
	private static void resetStorage() {
		try {
			if (storage == null) {
				storage = Files.createTempDirectory("phone-storage");
			} else {
				try (Stream<Path> paths = Files.walk(storage)) {
					paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(storage)).forEach(path -> path.toFile().delete());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
	}

	private static void setStatic(Class<?> cls, String name, Object value) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The launcher's tap: the splash, and after its 3 s the main screen it opens.
	 */
	public MainActivity launch() {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		idle(Duration.ofMillis(3100));
		MainActivity main = (MainActivity) openStartedActivity();
		close(welcome);
		return main;
	}

	/**
	 * What the system does with an activity that finished: stops and destroys it.
	 */
	public void close(ActivityController<? extends Activity> controller) {
		if (controller.get().isFinishing()) {
			controller.pause().stop().destroy();
			idle(Duration.ZERO);
		}
	}

	/**
	 * A rotation: the activity built last saves its state, is destroyed and is built again.
	 */
	public Activity rotate() {
		opened.recreate();
		idle(Duration.ZERO);
		return opened.get();
	}

	/**
	 * A system dialog over the activity built last: it pauses, and resumes when the dialog goes.
	 */
	public void coverWithSystemDialog() {
		opened.pause();
		idle(Duration.ZERO);
		opened.resume();
		idle(Duration.ZERO);
	}

	/**
	 * Builds the activity the app last asked to start, as the system would; null when none.
	 */
	public Activity openStartedActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			opened = Robolectric.buildActivity(cls, intent).setup();
			idle(Duration.ZERO);
			return opened.get();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Answers the permission screen the app opened as a user who allows; false when none is open.
	 */
	public boolean allowPermissions(Activity activity) {
		return answerPermissions(activity, true);
	}

	/**
	 * The same, as a user who refuses.
	 */
	public boolean denyPermissions(Activity activity) {
		return answerPermissions(activity, false);
	}

	/**
	 * The screen closed without an answer, as when the request is interrupted: no result data.
	 */
	public boolean interruptPermissions(Activity activity) {
		return answerPermissions(activity, null);
	}

	/**
	 * The permission screen's result goes back the way the system sends it, so the activity may
	 * ask again afterwards.
	 */
	private boolean answerPermissions(Activity activity, Boolean allow) {
		idle(Duration.ZERO);
		Intent request = permissionScreen;
		if (request == null) {
			return false;
		}
		permissionScreen = null;
		if (allow == null) {
			shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
			idle(Duration.ZERO);
			return true;
		}
		String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		if (allow) {
			shadowOf(app).grantPermissions(permissions);
		}
		int[] results = new int[permissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idle(Duration.ZERO);
		return true;
	}

	/**
	 * Switches Bluetooth, with the broadcasts the system sends on the way.
	 */
	public void setBluetooth(boolean on) {
		app.sendBroadcast(stateChanged(on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF));
		idle(Duration.ZERO);
		shadowOf(adapter).setEnabled(on);
		app.sendBroadcast(stateChanged(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
		idle(Duration.ZERO);
	}

	private static Intent stateChanged(int state) {
		return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
	}

	/**
	 * Lets time pass on the main thread, running the services the app starts or stops meanwhile.
	 */
	public void idle(Duration duration) {
		long left = duration.toMillis();
		do {
			Duration step = left > STEP.toMillis() ? STEP : Duration.ofMillis(Math.max(left, 0));
			shadowOf(Looper.getMainLooper()).idleFor(step);
			runServices();
			left -= step.toMillis();
		} while (left > 0);
	}

	/**
	 * Idles in short steps until the condition holds or the time is up (work on other threads).
	 */
	public boolean idleUntil(java.util.function.BooleanSupplier condition, Duration timeout) {
		long end = System.currentTimeMillis() + timeout.toMillis();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(STEP);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/**
	 * The meter service, created before anything binds to it so that a bind gets its binder.
	 */
	private void readyMeterService() {
		meterService = Robolectric.buildService(MultimeterService.class).create();
		Intent intent = new Intent(app, MultimeterService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultimeterService.class),
				meterService.get().onBind(intent));
	}

	private void destroyStoppedMeterService() {
		if (shadowOf(meterService.get()).isStoppedBySelf()) {
			meterService.destroy();
			readyMeterService();
		}
	}

	/**
	 * Robolectric records binds among the started services: a bind of the meter service carries no
	 * address (onStart) or is the very intent just started with (startConnectService).
	 */
	private void runServices() {
		// The system's permission screen: answered through allowPermissions or denyPermissions.
		Intent next;
		while ((next = shadowOf(app).peekNextStartedActivity()) != null
				&& PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
			permissionScreen = shadowOf(app).getNextStartedActivity();
		}
		Intent intent;
		Intent lastStart = null;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			if (name.equals(MultimeterService.class.getName())) {
				if (intent != lastStart && intent.hasExtra(BleProfileService.EXTRA_DEVICE_ADDRESS)) {
					// A service that stopped itself before this start is gone; the start makes a new one.
					destroyStoppedMeterService();
					meterService.withIntent(intent).startCommand(0, ++startId);
				}
				lastStart = intent;
			} else if (name.equals(DownloadService.class.getName())) {
				downloads.add(Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, ++startId));
			}
		}
		destroyStoppedMeterService();
		for (Iterator<ServiceController<DownloadService>> it = downloads.iterator(); it.hasNext(); ) {
			ServiceController<DownloadService> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				it.remove();
			}
		}
	}
}
