/*
 * Prepares a Robolectric device for the app and doubles as a runnable test that shows the start
 * screen. setUpDevice empties a folder, mounts it as external storage, registers the ContactsStore
 * and SmsStore providers, creates VCardIO and wires its binder for bindService. launch then builds
 * UIRootActivity and idles so the binding completes. idle and idleUntil run queued main-looper
 * work, which the other tests need because the app posts results from worker threads. setUpDevice
 * must run before launch, and again for each test, since it clears the SD folder.
 */
package com.welvefen.tcardbackup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvefen.tcardbackup.io.VCardIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import phonestores.ContactsStore;
import phonestores.SmsStore;

/**
 * The start. Under Robolectric, the host here, it does the device's part, opens UIRootActivity,
 * prints the texts on its screen and saves the screen as target/screenshot.png.
 * Run: mvn -B test -Dtest=Start. The tests reuse its set-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The SD card: a folder in target/, emptied at each set-up. */
	static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	/**
	 * The VCardIO created by the latest setUpDevice; tests call it directly.
	 */
	static VCardIO service;

	/**
	 * The device's part: mounts the SD card, registers the contacts and SMS stores, and creates
	 * VCardIO so that UIRootActivity's bindService gets its binder, as the system would do.
	 */
	static void setUpDevice() {
		// Deleting first gives each test an empty card, even though the folder stays in target
		// between runs.
		deleteTree(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		// The binder from onBind(null) is registered as the one that any bindService for VCardIO
		// receives.
		service = Robolectric.buildService(VCardIO.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, VCardIO.class), service.onBind(null));
	}

	/**
	 * Children are deleted first because File.delete fails on a folder that is not empty; for a
	 * plain file, listFiles gives null and the file is deleted directly.
	 */
	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/** Starts the launcher activity and lets it bind VCardIO. */
	static UIRootActivity launch() {
		UIRootActivity activity = Robolectric.buildActivity(UIRootActivity.class)
				.setup().get();
		// Runs the binding callback that bindService queued, so the activity holds the service
		// before the test acts.
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs what worker threads post to the main looper until done holds, for at most ten
	 * seconds.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of 10 ms give about ten seconds; each round drains the looper first, so that
		// posted results can make done true.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// A last drain and check; the assertion fails the test with "timed out" if done still does
		// not hold.
		idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	@Test
	public void start() throws Exception {
		setUpDevice();
		UIRootActivity activity = launch();
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// Real pixels come from the NATIVE graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static void printTexts(View view) {
		// Views that are not VISIBLE are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
