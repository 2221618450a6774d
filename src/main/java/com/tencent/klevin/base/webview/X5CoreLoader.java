/*
 * Checks through reflection on QbSdk whether the X5 core is ready, and caches the answer in a
 * static state so that later calls skip the lookup. When the core reports it is not yet
 * initialized, the method starts X5 initialization through a one-shot flag and returns false. A
 * missing class or method, a failing invoke or a non-Boolean result moves the state to NO_TBS, and
 * every later call then returns false.
 */
package com.tencent.klevin.base.webview;

import android.content.Context;

import com.tencent.klevin.base.log.ARMLog;
import com.tencent.smtt.sdk.QbSdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * X5 Core内核加载器。
 */
public class X5CoreLoader {

    private static final String TAG = "tag_x5";
    private static volatile Method isTbsCoreInitedMethod;
    private static volatile Class<?> tbsSdkClass;
    private static volatile boolean initAttempted;
    /**
     * Starts at INITIAL (0) and only moves to ALREADY_INIT or NO_TBS; nothing sets it back, so
     * both of those answers are final.
     */
    private static int initState;

    static final int INITIAL = 0;
    static final int ALREADY_INIT = 1;
    static final int NO_TBS = 2;

    /**
     * Detect whether the X5 core is initialized; if it is not, its initialization
     * is started once.
     *
     * @param context the context of application.
     * @return <code>true</code> if the X5 core is initialized.
     */
    public static boolean isX5CoreInited(Context context) {
        switch (initState) {
            case ALREADY_INIT:
                ARMLog.i(TAG, "ALREADY_INIT isTbsCoreInited = true");
                return true;
            case NO_TBS:
                ARMLog.i(TAG, "NO_TBS isTbsCoreInited = false");
                return false;
            case INITIAL:
                try {
                    // The class and method lookups are cached, so repeated INITIAL-state calls
                    // made while the core is still loading only pay for the invoke.
                    if (tbsSdkClass == null) {
                        tbsSdkClass = Class.forName("com.tencent.smtt.sdk.QbSdk");
                    }

                    if (isTbsCoreInitedMethod == null) {
                        isTbsCoreInitedMethod = tbsSdkClass.getDeclaredMethod("isTbsCoreInited");
                    }

                    Object retValue = isTbsCoreInitedMethod.invoke(tbsSdkClass);
                    if (retValue instanceof Boolean) {
                        boolean isInit = (Boolean) retValue;
                        // A false result leaves the state at INITIAL, so the next call checks
                        // again; for example, false on one call and then true on a later call sets
                        // ALREADY_INIT at that later call.
                        if (isInit) {
                            initState = ALREADY_INIT;
                            ARMLog.i(TAG, "INITIAL isTbsCoreInited = true");
                            return true;
                        }

                        initX5Once(context);
                    } else {
                        initState = NO_TBS;
                    }
                } catch (ClassNotFoundException e) {
                    initState = NO_TBS;
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    initState = NO_TBS;
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    initState = NO_TBS;
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    initState = NO_TBS;
                }
                // Reaches the shared "not ready" return both while the core is still loading and
                // when NO_TBS has just been set.
                break;
            default:
                ARMLog.i(TAG, "default isTbsCoreInited = false");
                return false;
        }

        ARMLog.i(TAG, "INITIAL isTbsCoreInited = false");
        return false;
    }

    /**
     * The flag is set before the attempt, so a failing init is not retried. The private
     * classloader setting is applied before initX5Environment, which receives the application
     * context and no completion callback.
     */
    private static void initX5Once(Context context) {
        if (!initAttempted) {
            initAttempted = true;
            try {
                HashMap<String, Object> map = new HashMap<>(1);
                map.put("use_private_classloader", true);
                QbSdk.initTbsSettings(map);
                QbSdk.initX5Environment(context.getApplicationContext(), null);
            } catch (Throwable throwable) {
                ARMLog.e(TAG, "tryInitTbsCoreOnce fail : " + throwable.toString());
            }
        }
    }
}
