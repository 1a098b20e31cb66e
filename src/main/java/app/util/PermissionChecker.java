/*
 * Answers whether the app holds every permission in a list, stopping at the first one it lacks. A
 * table maps some permission strings to an SDK level. A permission is checked only when it is
 * absent from that table or when the device's SDK_INT has reached that level. The check differs by
 * Build.MANUFACTURER: for the one manufacturer named below, the app-op from AppOpsMapper must also
 * be MODE_ALLOWED.
 */
package app.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.collection.SimpleArrayMap;

import quantity.AppOpsMapper;
import quantity.AppOpsUtil;

public abstract class PermissionChecker {

	public static final SimpleArrayMap<String,Integer> minSdkByPermission=new SimpleArrayMap<>(8);

	public static final String[] dangerousPermissions = new String[] {
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	static {
		minSdkByPermission.put("com.android.voicemail.permission.ADD_VOICEMAIL", 14);
		minSdkByPermission.put("android.permission.BODY_SENSORS", 20);
		minSdkByPermission.put("android.permission.READ_CALL_LOG", 16);
		minSdkByPermission.put("android.permission.READ_EXTERNAL_STORAGE", 16);
		minSdkByPermission.put("android.permission.USE_SIP", 9);
		minSdkByPermission.put("android.permission.WRITE_CALL_LOG", 16);
		minSdkByPermission.put("android.permission.SYSTEM_ALERT_WINDOW", 23);
		minSdkByPermission.put("android.permission.WRITE_SETTINGS", 23);
	}

	/**
	 * Выполняет проверку наличия разрешений у приложения.
	 *
	 * @param context     контекст для выполнения проверки
	 * @param permissions одно или несколько разрешений, требуемых приложению
	 * @return {@code true} если у приложения имеются все запрошенные разрешения,
	 * {@code false} если хотя бы одно требуемое разрешение приложению не доступно
	 */
	public static boolean hasPermissions(Context context, String... permissions) 
	{
		for (String permission : permissions) 
		{
			Integer minSdk = minSdkByPermission.get(permission);
			// Example: WRITE_SETTINGS maps to 23, so on SDK 22 it is skipped and counts as held.
			// An empty permissions array returns true.
			if (minSdk==null || Build.VERSION.SDK_INT >= minSdk) 
			{
				if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
					// A null app-op means this permission is not checked at all on this branch, so
					// it counts as held. Exceptions from the calls below are not caught here.
					String op = AppOpsMapper.toAppOp(permission);
					if (op != null) {
						int uid = Process.myUid();
						String appPkg = context.getPackageName();
						AppOpsManager opsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
						if (AppOpsUtil.checkOp(opsMgr, op, uid, appPkg) != AppOpsManager.MODE_ALLOWED
							  || paying.PermissionChecker.checkPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
							return false;
						}
					}
				} else {
					try {
						int pm = paying.PermissionChecker.checkPermission(context, permission);
						if (pm != PackageManager.PERMISSION_GRANTED)
							return false;
					} catch (RuntimeException e) {
						// On this branch, a RuntimeException from the check counts as not granted.
						return false;
					}
				}
			}
		}
		return true;
	}
}
