package com.garvefen.mobipower;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.garvefen.mobipower.db.DatabaseResetHepler;
import com.garvefen.mobipower.db.MobiDatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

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
