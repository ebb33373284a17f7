/*
 * Looks up the manifest label of a screen from its position in the activity_000_classes array,
 * resolving the stored class name against the app's package.
 */
package com.selberia.radioGlam;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title (manifest label) of the screen at that index of activity_000_classes, or "" when
     * there is none.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, including a negative one, gives "" instead of throwing.
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // The array holds names relative to the package, so an entry X resolves to the app's
            // package name followed by ".X".
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
