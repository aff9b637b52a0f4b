/*
 * Detects display cutouts (notches) and reports their insets, keeping a small cache in static
 * fields. On API 28 and later the answers come from the window's DisplayCutout, and isNotchScreen
 * returns false there until setCutOutWindow, run through initDisCutout, has set the window's
 * cutout mode. Below API 28, isNotchScreen runs a chain of device-specific reflection and resource
 * probes in isNotch, and that call fills notchSize, which getSafeArea then returns. Every public
 * method catches failures and returns a zero or false fallback.
 */
package com.minovex.solitairelib.util;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class NotchUtils {


    /**
     * Pixel height left by the probes in isNotch; it stays 0 until isNotch runs, so on pre-P
     * devices getSafeArea returns 0 unless isNotchScreen was called first.
     */
    private static int notchSize = 0;
    /**
     * Each probe in isNotch overwrites this, and the chain stops at the first probe that leaves it
     * true.
     */
    private static boolean isNotch = false;
    private static boolean isJust = false;

    private static int getNotchSize() {
        return notchSize;
    }


    /**
     * 获取安全区域的大小
     */
    public static int getSafeArea(int position, Activity activity) {
        if (null == activity) {
            return 0;
        }

        try {
            // Below API 28 there is no DisplayCutout, so the position is ignored and the same
            // cached probe height is returned for every edge.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                return getNotchSize();
            }
            Window window = activity.getWindow();
            if (null == window) {
                return 0;
            }
            // getRootWindowInsets returns null while the decor view is not attached to a window,
            // so calling this before the activity's window is shown yields 0.
            WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            if (null == windowInsets) {
                return 0;
            }
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (null == displayCutout) {
                return 0;
            }
            // position selects the edge: 0 top, 1 bottom, 2 left, 3 right, and any other value
            // gives 0. For example, position 1 with a 90 px bottom safe inset returns 90.
            switch (position) {
                case 0:
                    return displayCutout.getSafeInsetTop();
                case 1:
                    return displayCutout.getSafeInsetBottom();
                case 2:
                    return displayCutout.getSafeInsetLeft();
                case 3:
                    return displayCutout.getSafeInsetRight();
                default:
                    return 0;
            }
        } catch (Exception | Error e) {
            // Catching Error as well covers linkage errors such as a missing platform method, so
            // the method falls through to 0.
            e.printStackTrace();
        }
        return 0;
    }


    public static float getStateBarHeight(Activity activity) {
        if (null == activity) {
            return 0.0f;
        }

        try {
            // Only the top safe inset is used, and only on API 28 and later; earlier versions
            // always get 0 here, unlike getSafeArea, which falls back to the cached probe height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Window window = activity.getWindow();
                if (null == window) {
                    return 0.0f;
                }
                WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
                if (null == windowInsets) {
                    return 0.0f;
                }
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (null == displayCutout) {
                    return 0.0f;
                }
                return displayCutout.getSafeInsetTop();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0.0f;
    }


    public static void initDisCutout(Activity activity) {
        if (null == activity) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attribute change runs on the main thread: directly when already there, otherwise
            // posted to the main looper, in which case it runs later and isNotchScreen called
            // right after this may still see the old mode.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setCutOutWindow(activity);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setCutOutWindow(activity);

                    }
                });
            }
        }

    }

    /**
     * Runs the probes in a fixed order and returns at the first that reports a notch; probes may
     * also set notchSize, and a later probe overwrites the size from an earlier one.
     */
    private static boolean isNotch(Activity activity) {
        if (isJust) {
            return isNotch;

        }
        try {
            ClassLoader classLoader = activity.getClassLoader();
            // 判断是否符合HuaWei Notch Screen 判断
            try {
                // A missing class or method throws here, and the inner catch lets the next probe
                // still run.
                Class notchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                isNotch = (boolean) notchSizeUtil.getMethod("hasNotchInScreen").invoke(notchSizeUtil);
                int[] size = (int[]) notchSizeUtil.getMethod("getNotchSize").invoke(notchSizeUtil);
                // The second element of the returned array is stored as the notch height.
                notchSize = size[1];
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (isNotch) {
                return true;
            }


            // 判断是否符合Xiaomi Notch Screen 判断
            try {
                // A missing property falls back to the default 0, which counts as no notch; only
                // the value 1 counts as a notch.
                isNotch = SystemPropertyReader.getSystemProperty("ro.miui.notch", 0) == 1;
                // The notch_height dimension is read even when the property reports no notch, so
                // notchSize can change while isNotch stays false.
                int resId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
                if (resId > 0) {
                    notchSize = activity.getResources().getDimensionPixelSize(resId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isNotch) {
                return true;
            }

            //判断是否符合Oppo Notch Screen 判断
            try {
                isNotch = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
                // status_bar_height is read whether or not the feature is present, so when no
                // probe matches, notchSize is left at that height if the resource exists.
                int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    notchSize = activity.getResources().getDimensionPixelSize(resId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isNotch) {
                return true;
            }
            try {
                Class ftFeature = classLoader.loadClass("android.util.FtFeature");
                Method[] methods = ftFeature.getDeclaredMethods();
                if (null != methods) {
                    // Only the first method named isFeatureSupport, ignoring case, is invoked and
                    // the loop stops there; if none is found, isNotch keeps the false left by the
                    // previous probe.
                    for (int i = 0; i < methods.length; i++) {
                        Method tempMethod = methods[i];
                        if (null == tempMethod) {
                            continue;
                        }
                        String name = tempMethod.getName();
                        if (name.equalsIgnoreCase("isFeatureSupport")) {
                            isNotch = (boolean) tempMethod.invoke(ftFeature, 0x00000020);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isNotch) {
                // This probe yields no size, so a fixed height is stored instead.
                notchSize = 81;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when every probe left isNotch false, or when getting the class loader itself
        // failed.
        return isNotch;
    }

    public static boolean isNotchScreen(Activity activity) {
        if (null == activity) {
            return false;
        }
        try {
            // Pre-P devices rely on the probes, and this call is also what fills notchSize for
            // getSafeArea.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return isNotch(activity);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {


                Window window = activity.getWindow();
                if (null == window) {
                    return false;
                }

                // On API 30 and later a cutout counts only when the window is laid out with mode
                // ALWAYS or SHORT_EDGES, the modes setCutOutWindow sets; any other mode returns
                // false.
                boolean needDispCaution = window.getAttributes().layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS && window.getAttributes().layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                if (needDispCaution) {
                    return false;
                }


                WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
                if (null == windowInsets) {
                    return false;
                }
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (null == displayCutout) {
                    return false;
                }
                // Either a positive top waterfall inset or a positive top safe inset is enough.
                // For example, a safe top of 0 with a waterfall top of 40 returns true, while both
                // at 0 return false.
                if ((displayCutout.getWaterfallInsets() == Insets.NONE || displayCutout.getWaterfallInsets().top <= 0) && displayCutout.getSafeInsetTop() <= 0) {
                    return false;
                }
            } else {
                Window window = activity.getWindow();
                if (null == window) {
                    return false;
                }

                // On API 28 and 29 only SHORT_EDGES qualifies, matching what setCutOutWindow sets
                // on those levels, and only a positive top safe inset counts.
                boolean needDispCaution = window.getAttributes().layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                if (needDispCaution) {
                    return false;
                }
                WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
                if (null == windowInsets) {
                    return false;
                }
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (null == displayCutout) {
                    return false;
                }
                if (displayCutout.getSafeInsetTop() <= 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void setCutOutWindow(Activity activity) {
        try {
            if (null == activity) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                Window window = activity.getWindow();
                if (null == window) {
                    return;
                }
                WindowManager.LayoutParams lp = window.getAttributes();
                if (null == lp) {
                    return;
                }
                // The mode is chosen per API level so that isNotchScreen's mode check accepts it
                // on the same level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                } else {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }

                // The params object is edited in place, and setAttributes is what pushes the
                // change to the window; without it the new mode would not take effect.
                window.setAttributes(lp);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

    }

    private static class SystemPropertyReader {
        /**
         * Reflected getInt method, looked up on first use and reused by later calls.
         */
        private static Method getMethod;

        /**
         * The method lookup is cached once found; if no getInt is found, the lookup repeats on each
         * call. Any failure, including a non-Integer result, returns def.
         */
        static int getSystemProperty(String key, int def) {
            try {
                if (getMethod == null) {
                    final Class<?> aClass = Class.forName("android.os.SystemProperties");
                    Method[] methods = aClass.getMethods();
                    if (methods != null) {
                        for (int i = 0; i < methods.length; i++) {
                            Method tempMethod = methods[i];
                            String name = tempMethod.getName();
                            // getInt(String, int) is the one overload that takes the default as
                            // an int and returns an int.
                            if (name.equals("getInt")) {
                                getMethod = tempMethod;
                            }
                        }
                    }
                }
                // The static method is invoked with a null receiver, and the boxed result is
                // unboxed to int.
                return (int) (getMethod.invoke(null, key, def));
            } catch (Exception e) {
                e.printStackTrace();
                return def;
            }
        }
    }
}
