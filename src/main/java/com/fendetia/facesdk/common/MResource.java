/*
 * Looks up resource ids by name at runtime through Resources.getIdentifier, so callers need no
 * compile-time R references. getIdentifier returns 0 for an unknown name, which every method
 * passes on. getIdByName takes the resource type as an argument and goes through PackageManager;
 * the other methods each fix one type and use the application context's resources.
 */
package com.fendetia.facesdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

// find your resource (int) id through your resource name and type. If you
// have a string app_name defined in values.xml, you could use the methods
// like following: for example:
// MResource.getIdByName(getApplication(), "string", "app_name");
public class MResource {

    /**
     * className is the resource type, such as "string" or "drawable". If the package cannot be
     * found, the error is logged and 0 is returned.
     */
    public static int getIdByName(Context context, String className, String name) {
        String packageName = context.getPackageName();
        int id = 0;
        PackageManager pm = context.getPackageManager();
        try {
            Resources resources = pm.getResourcesForApplication(packageName);
            id = resources.getIdentifier(name, className, packageName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return id;
    }

    public static int getLayoutId(Context context, String name) {
        int layoutid = 0;
        Context ctx = context.getApplicationContext();
        layoutid = ctx.getResources().getIdentifier(name, "layout", context.getPackageName());

        return layoutid;
    }

    public static int getColorId(Context context, String name) {
        int colorid = 0;
        Context ctx = context.getApplicationContext();
        colorid = ctx.getResources().getIdentifier(name, "color", context.getPackageName());

        return colorid;
    }

    public static int getStringId(Context context, String name) {
        int strid = 0;
        Context ctx = context.getApplicationContext();
        strid = ctx.getResources().getIdentifier(name, "string", context.getPackageName());
        return strid;
    }

    public static int getDrawableId(Context context, String name) {
        int drawableid = 0;
        Context ctx = context.getApplicationContext();
        drawableid = ctx.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
        return drawableid;
    }

    public static int getStyleId(Context context, String name) {
        int styleid = 0;
        Context ctx = context.getApplicationContext();
        styleid = ctx.getResources().getIdentifier(name, "style", context.getPackageName());
        return styleid;
    }

    public static int getId(Context context, String name) {
        int id = 0;
        Context ctx = context.getApplicationContext();
        id = ctx.getResources().getIdentifier(name, "id", context.getPackageName());
        return id;
    }

}
