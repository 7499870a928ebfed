/*
 * Reports whether a package is installed by asking the application's PackageManager for its info;
 * a missing package raises NameNotFoundException, which is logged, and the result is false.
 */
package com.minotia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageChecker {
 
    public static boolean isPackageInstalled(String packagename) { //填写需要检测是否安装的APP的包名
        boolean installed = false;
        try {
        	PackageInfo info = MinotiaApp.getGlobalContext().getPackageManager().getPackageInfo(packagename, 0);
            if(info!=null) {
            	installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }
	
}
