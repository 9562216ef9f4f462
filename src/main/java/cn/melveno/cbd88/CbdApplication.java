/*
 * Keeps the Application instance in a static field once onCreate runs; it is null before that.
 */
package cn.melveno.cbd88;

import android.app.Application;
import android.content.Context;

public class CbdApplication extends Application {

    public static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
