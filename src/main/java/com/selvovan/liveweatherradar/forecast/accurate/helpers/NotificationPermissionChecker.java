/*
 * Reports whether the app may post notifications by asking the system app-ops service, through
 * reflection, for the mode of its notification operation under this app's uid and package. The
 * Context given to the constructor is kept and used on every call.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationPermissionChecker {
    private Context context;

    public NotificationPermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Are notifications enabled
     * @return true if we are allowed to display notifications
     */
    public boolean areNotificationsEnabled() {
        // Below KitKat no app-ops check is made, and the answer is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class appOpsClass;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                // OP_POST_NOTIFICATION and checkOpNoThrow are looked up by name. If either is
                // absent, the matching exception is caught below and the method returns false.
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the argument passed to get is ignored; the unboxed int
                // is the operation code handed to checkOpNoThrow.
                int value = (Integer) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; any other mode gives false.
                return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

}
