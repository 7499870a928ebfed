/*
 * Looks up this app's own installed package and returns its version name as a string.
 */
package com.cyvolio.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class PackageUtil {
	
	/**
	 * 按包名查找已安装应用的包信息
	 */
	private static PackageInfo findPackageInfo(Context context, String name) {
		PackageManager pm = context.getPackageManager();
		PackageInfo findPkg = null;
		List<PackageInfo> allpkgs = pm.getInstalledPackages(0);

		if (allpkgs == null) {
			Log.e("pxm", "allpkgs========null");
			return null;
		}else {
			Log.d("pxm", "allpkgs!=null");
		}

		for (PackageInfo pkg : allpkgs) {
			if (pkg.packageName.equals(name)) {
				findPkg = pkg;
				break;
			}
		}
		return findPkg;
	}
	
	public static String getVersionName(Context context) {
		PackageInfo currentPkg = findPackageInfo(context,
				context.getPackageName());
		StringBuilder sb = new StringBuilder();
		// Returns an empty string when the package is not found; a null versionName is appended by
		// StringBuilder as the text null.
		if (currentPkg != null) {
			String temp = currentPkg.versionName;		
			sb.append(temp);
		}
		return sb.toString();
	}

}
