/*
 * Checks a first launch in two phases. Before storage is granted, the progress dialog, the unzip
 * flag, the unpacked version file and the storage permission request must all exist, but there is
 * no game scene yet. After Game.allowStorage, the engine must receive init and setPaths, the
 * documents directory must exist, and the scene must sit directly under the game layout.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.tools.routine.DataTools;
import com.tools.routine.DeviceInfo;
import com.zaltalin.stormofwar.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Test
	public void firstLaunchUnpacksTheDataAsksForStorageAndStartsTheEngine() throws Exception {
		AppActivity activity = Game.launch();
		// Waiting for the permission request lets the launch reach the storage question before
		// anything is checked.
		Game.until(() -> shadowOf(activity).getLastRequestedPermission() != null);

		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(DataTools.getPrefs().getBoolean("KEY_HAS_UNZIP_DATA", false));
		assertTrue(new File(DataTools.internalDataDir, "version.txt").exists());
		assertEquals(Game.STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The scene is not created while the storage answer is still pending.
		assertNull(activity.gameScene);

		Game.allowStorage();
		Engine.await("init");
		Engine.await("setPaths");
		assertTrue(new File(DeviceInfo.getDocumentsPath()).isDirectory());
		assertNotNull(AppActivity.instance.gameScene);
		assertSame(activity.getGameLayout(), AppActivity.instance.gameScene.getParent());
	}
}
