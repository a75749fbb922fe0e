package com.garvefen.mobipower;

import android.app.Application;
import android.os.Looper;

import com.baidu.location.LocationClient;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.db.MobiDatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test of the app shares: the stub server, started before any app class reads its
 * address, and a clean start (the app keeps its database under a fixed /data/data path, outside
 * Robolectric's own folders, and its singletons outlive a test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final StubServer server = StubServer.shared();

	protected Application app;

	@Before
	public void cleanStart() {
		app = RuntimeEnvironment.getApplication();
		server.reset();
		LocationClient.reset();
		MobiDatabaseHelper.getInstance(app).close();
		delete(new File("/data/data/com.garvefen.mobipower"));
		DatabaseResetHepler.resetDatabaseManager(app);
	}

	/**
	 * Runs the main looper, its clock kept in step with the real time slept, until the condition
	 * holds: the stub server, AsyncTasks and services work on real threads.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition) {
		waitFor("the condition", condition);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
