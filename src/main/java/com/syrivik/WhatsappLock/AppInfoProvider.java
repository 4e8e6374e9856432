/*
 * Builds the lists of installed apps that can be locked, split into a messaging group and a group
 * for the packages in SPECIAL_APPS, with each entry tagged with its stored lock state.
 * getAppInfosByFlag queries every launcher activity and drops this app's own package. It then
 * sorts each remaining entry by comparing its package name with the constants in
 * WhatsAppLockApplication. A bit mask chooses which of the two groups are filled.
 * getAppInfoByPackName and isSpecialApp are single-package helpers: the first loads a label and
 * icon, the second tests membership in SPECIAL_APPS.
 */
package com.syrivik.WhatsappLock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.syrivik.WhatsappLock.db.dao.LockedAppsDao;
import com.syrivik.WhatsappLock.domain.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoProvider {

	/**
	 * Bit flags for getAppInfosByFlag: IM_APP selects the messaging group and SPECIAL_APP the
	 * special group. DEFAULT (0x0006) is both bits together, so 0x0006 & 0x0004 = 4 and 0x0006 &
	 * 0x0002 = 2 both pass the > 0 tests.
	 */
	public static final int IM_APP = 0x0002;
	public static final int SPECIAL_APP = 0x0004;
	public static final int DEFAULT = 0x0006;
	private PackageManager packManager;
	private Context mContext;
	private static final String TAG = "AppInfoProvider";

	public AppInfoProvider(Context context) {
		packManager = context.getPackageManager();
		mContext = context;
	}

	/**
	 * Always returns a two-element list: index 0 holds the messaging apps and index 1 the special
	 * apps, and either may be empty. For example, flag IM_APP gives 2 & 4 = 0, so the special
	 * check and the package-installer lookup are skipped and index 1 stays empty. One AppInfo is
	 * built per resolved launcher activity, and lock state is read from LockedAppsDao only for
	 * entries that join a list.
	 */
	public List<List<AppInfo>> getAppInfosByFlag(int flag) {
		LockedAppsDao dao = new LockedAppsDao(mContext);
		Intent canLaunchIntent = new Intent(Intent.ACTION_MAIN, null);
		canLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<List<AppInfo>> appInfos = new ArrayList<List<AppInfo>>();
		List<AppInfo> imAppInfos = new ArrayList<AppInfo>();
		List<AppInfo> advanceAppInfos = new ArrayList<AppInfo>();
		List<ResolveInfo> resolveInfos = packManager.queryIntentActivities(
				canLaunchIntent, 0);
		for (ResolveInfo resolveInfo : resolveInfos) {
			AppInfo appInfo = new AppInfo();
			// Skips this app itself so it never appears in either list.
			if (mContext.getPackageName().equals(
					resolveInfo.activityInfo.packageName))
				continue;
			ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
			appInfo.setPackName(resolveInfo.activityInfo.packageName);
			appInfo.setAppName(resolveInfo.loadLabel(packManager).toString());
			appInfo.setIcon(resolveInfo.loadIcon(packManager));
			if ((flag & SPECIAL_APP) > 0) {
				if (isSpecialApp(applicationInfo.packageName)) {
					advanceAppInfos.add(appInfo);
					appInfo.setAppLockState(dao.find(appInfo.getPackName()));
					appInfo.setIsSpecialApp(true);
				}
			}
			if ((flag & IM_APP) > 0) {
				if (applicationInfo.packageName.equals(WhatsAppLockApplication.WHATSAPP_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.MMS_PACKAGE)
						|| applicationInfo.packageName.equals(WhatsAppLockApplication.WECHAT_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.FACEBOOK_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.FACEBOOK_MESSENGER_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.LINE_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.KAKAO_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.SONY_CONVERSATION)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.HANGOUT_MESSAGE)
						|| applicationInfo.packageName.equals(WhatsAppLockApplication.KIK_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.TANGO_PACKAGE)
						|| applicationInfo.packageName
								.equals(WhatsAppLockApplication.VK_PACKAGE)) {
					imAppInfos.add(appInfo);
					appInfo.setAppLockState(dao.find(appInfo.getPackName()));
				}
			}
		}
		if ((flag & SPECIAL_APP) > 0) {
			try {
				// The package installer is fetched by package name instead of through the launcher
				// query, so it is added whenever it is installed, and only this entry gets
				// TYPE_ADVANCE here. If it is absent, the exception is only printed and the lists
				// are returned without it.
				ApplicationInfo packageInstallerInfo = packManager
						.getApplicationInfo(
								"com.android.packageinstaller", 0);
				AppInfo packInstallerAppInfo = new AppInfo();
				packInstallerAppInfo.setPackName(packageInstallerInfo.packageName);
				packInstallerAppInfo.setAppName(packageInstallerInfo.loadLabel(
						packManager).toString());
				packInstallerAppInfo
						.setIcon(packageInstallerInfo.loadIcon(packManager));
				packInstallerAppInfo.setIsSpecialApp(true);
				packInstallerAppInfo.setAppLockState(
						dao.find(packageInstallerInfo.packageName));
				packInstallerAppInfo.setAppType(AppInfo.TYPE_ADVANCE);
				advanceAppInfos.add(packInstallerAppInfo);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		appInfos.add(imAppInfos);
		appInfos.add(advanceAppInfos);
		return appInfos;
	}

	/**
	 * Returns an AppInfo with only the label and icon set, not the package name or lock state, or
	 * null when the package is not installed. The return inside finally also discards any other
	 * exception thrown in the try block, so whatever appInfo holds at that point is returned
	 * instead.
	 */
	public AppInfo getAppInfoByPackName(String packName) {
		AppInfo appInfo = null;
		try {
			ApplicationInfo applicationInfo = packManager
					.getApplicationInfo(packName, 0);
			appInfo = new AppInfo();
			appInfo.setAppName(applicationInfo.loadLabel(packManager)
					.toString());
			appInfo.setIcon(applicationInfo.loadIcon(packManager));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} finally {
			return appInfo;
		}
	}

	/**
	 * Exact, case-sensitive linear match against SPECIAL_APPS; a null packName yields false
	 * because String.equals(null) is false.
	 */
	public boolean isSpecialApp(String packName) {
		boolean result = false;
		for (int i = 0; i < WhatsAppLockApplication.SPECIAL_APPS.length; i++) {
			if (WhatsAppLockApplication.SPECIAL_APPS[i].equals(packName)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
