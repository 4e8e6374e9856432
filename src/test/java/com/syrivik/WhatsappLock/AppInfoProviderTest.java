/*
 * Runs Robolectric tests of AppInfoProvider.getAppInfosByFlag and of LockedAppsDao's starting
 * contents. Before each test it installs four packages through Host.install. The provider returns
 * two lists: index 0 for messaging apps and index 1 for special apps. The flag chooses which lists
 * are filled.
 */
package com.syrivik.WhatsappLock;

import static org.junit.Assert.*;

import com.syrivik.WhatsappLock.db.dao.LockedAppsDao;
import com.syrivik.WhatsappLock.domain.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lists that the apps list and the guard rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoProviderTest {

	@Before
	public void installApps() {
		// Three packages get a launcher activity and the package installer does not, yet it still
		// appears among the special apps while the game appears in neither list.
		Host.install("com.whatsapp", true);
		Host.install("com.android.settings", true);
		Host.install("com.example.game", true);
		Host.install("com.android.packageinstaller", false);
	}

	private static List<String> names(List<AppInfo> apps) {
		List<String> names = new ArrayList<String>();
		for (AppInfo app : apps) {
			names.add(app.getPackName());
		}
		return names;
	}

	@Test
	public void flagsChooseMessagingSpecialOrBothAndNeverThisApp() {
		AppInfoProvider provider = new AppInfoProvider(Host.app());
		List<List<AppInfo>> messaging = provider.getAppInfosByFlag(AppInfoProvider.IM_APP);
		assertEquals(Arrays.asList("com.whatsapp"), names(messaging.get(0)));
		// IM_APP fills only the first list; SPECIAL_APP, below, fills only the second.
		assertTrue(messaging.get(1).isEmpty());

		List<List<AppInfo>> special = provider.getAppInfosByFlag(AppInfoProvider.SPECIAL_APP);
		assertTrue(special.get(0).isEmpty());
		// The order matters: settings comes before the package installer.
		assertEquals(Arrays.asList("com.android.settings", "com.android.packageinstaller"),
				names(special.get(1)));

		List<List<AppInfo>> both = provider.getAppInfosByFlag(AppInfoProvider.DEFAULT);
		assertEquals(Arrays.asList("com.whatsapp"), names(both.get(0)));
		assertEquals(2, both.get(1).size());
		// The app under test is never offered in the messaging list, even with DEFAULT.
		assertFalse(names(both.get(0)).contains(Host.app().getPackageName()));
	}

	@Test
	public void newTableLocksSettingsAndThePackageInstaller() {
		assertEquals(Arrays.asList("com.android.settings", "com.android.packageinstaller"),
				new LockedAppsDao(Host.app()).getPackNames());
		List<List<AppInfo>> apps = new AppInfoProvider(Host.app()).getAppInfosByFlag(AppInfoProvider.DEFAULT);
		// isAppLocked follows the table: the messaging app is absent and unlocked, while both
		// special apps are locked.
		assertFalse(apps.get(0).get(0).isAppLocked());
		assertTrue(apps.get(1).get(0).isAppLocked());
		assertTrue(apps.get(1).get(1).isAppLocked());
	}
}
