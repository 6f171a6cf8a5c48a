/*
 * Reports whether the app may post notifications by asking AppOpsManager, through reflection, for
 * the mode of its post-notification op. Below KitKat it returns true without checking. On KitKat
 * and later the result starts as false and only a MODE_ALLOWED answer sets it to true, so any
 * reflective failure counts as not allowed.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationChecker {
    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationAllowed() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            result = false;

            Class appOpsClass;
            try {
                // The op constant and checkOpNoThrow are looked up by name at run time; if either
                // is missing, the catch blocks log the error and the result stays false.
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // For a static field the argument to get is ignored, so passing Integer.class
                // simply reads the constant.
                int value = (int)opPostNotificationValue.get(Integer.class);
                // Checks the op for this app's uid and package; any mode other than MODE_ALLOWED,
                // such as ignored or errored, leaves the result false.
                int mode = (Integer)checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    result = true ;
                }
            } catch (ClassNotFoundException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (NoSuchMethodException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (NoSuchFieldException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (InvocationTargetException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (IllegalAccessException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return result;
    }
}
