/*
 * Reads a JSON config from an app asset and parses it into a HookBean with Gson. For each of its
 * three intercept lists, it builds a handler class by reflection and passes it the context plus a
 * list wrapping those intercepts. Devices below Lollipop are skipped. In debug mode, init throws
 * unless it is called from within attachBaseContext.
 */
package com.minovex.magicbox;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.minovex.hookhandler.a;
import com.minovex.hookhandler.b_2;
import com.minovex.hookhandler.bean.HookBean;
import com.minovex.hookhandler.bean.InterceptBean;
import com.minovex.hookhandler.c_2;
import com.minovex.hookhandler.e_2;
import com.minovex.hookhandler.f_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class CrashProtection {

    /**
     * Reached only through initFromAssets; a null parse result stops at the null check in the
     * public init.
     */
    private static void init(Application application, boolean debug, String configJson) {
        init(application, debug, new Gson().fromJson(configJson, HookBean.class));
    }

    public static void initFromAssets(Application application, boolean debug, String assetsFileName) {
        // Below API 21 no asset is read and nothing is hooked; the message is sent only in debug.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (debug) {
                c_2.a("暂不支持 android5.0以下的设备");
            }
            return;
        }
        try {
            // A missing asset throws IOException, which is caught below and printed, so the caller
            // sees no error and no hooks are installed.
            InputStream inputStream = application.getAssets().open(assetsFileName);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // Decoding through one reader keeps characters split across reads whole.
            InputStreamReader reader = new InputStreamReader(bufferedInputStream);
            // Each read fills up to 10240 chars, so a 25000-char file is appended as 10240, 10240,
            // then 4520.
            char[] buffer = new char[1024 * 10];
            int len;
            StringBuilder stringBuilder = new StringBuilder();
            while ((len = reader.read(buffer)) != -1) {
                stringBuilder.append(new String(buffer, 0, len));
            }
            // Closing the buffered stream also closes the asset stream it wraps.
            bufferedInputStream.close();
            CrashProtection.init(application, debug, stringBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static <T> boolean listIsEmpty(List<T> datas) {
        if (datas == null || datas.size() == 0) {
            return true;
        }
        return false;
    }

    public static void init(Application application, boolean debug, HookBean hookBean) {
        if (hookBean == null) {
            return;
        }
        // The debug flag is passed to c_2.b before the stack check and the three hook calls.
        c_2.b(debug);
        if (debug) {
            // In debug mode, make sure init is called from Application.attachBaseContext
            StackTraceElement[] sts = Thread.currentThread().getStackTrace();
            boolean contain = false;
            for (StackTraceElement st : sts) {
                if (st.getMethodName().contains("attachBaseContext")) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                throw new RuntimeException("Crash Protection 必须在 Application的attachBaseContext 方法中初始化");
            }
        }
        // Each handler class gets its own list, so an empty list skips only that hook and the
        // others still run.
        init(application, hookBean.getActivityThreadHandlerIntercepts(), a.class);
        init(application, hookBean.getChoreographerHandlerIntercepts(), b_2.class);
        init(application, hookBean.getViewAttachInfoIntercepts(), e_2.class);
    }

    private static <T extends f_2> void init(Context context, List<InterceptBean> intercepts, Class<T> handlerClass) {
        if (listIsEmpty(intercepts)) {
            c_2.a(handlerClass.getSimpleName() + " intercept data is empty, skip hook");
            return;
        }
        ArrayList<com.minovex.hookhandler.h.b_2> list = new ArrayList<>();
        list.add(new com.minovex.hookhandler.h.a(intercepts));
        try {
            // A no-arg constructor that may not be public; any failure in lookup, construction or
            // the call is printed, not thrown.
            Constructor<T> constructor = handlerClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance().a(context, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
