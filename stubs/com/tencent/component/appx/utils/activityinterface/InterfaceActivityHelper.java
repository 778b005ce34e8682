// Stand-in for Tencent's internal appx library (com.tencent.component.appx, not served by any
// registry): starts an InterfaceActivity and hands it an object, kept in this process under an
// id that travels in the intent.
package com.tencent.component.appx.utils.activityinterface;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class InterfaceActivityHelper {
    static final String KEY = "interface_activity_id";
    private static final AtomicLong sNextId = new AtomicLong();
    private static final Map<Long, Object> sInterfaces = new ConcurrentHashMap<>();

    public static <T> void startInterfaceActivity(Application app, Context context, Bundle extras,
                                                  Class<? extends InterfaceActivity<T>> clazz, T theInterface) {
        long id = sNextId.incrementAndGet();
        sInterfaces.put(id, theInterface);
        Context starter = context != null ? context : app;
        Intent intent = new Intent(starter, clazz);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(KEY, id);
        if (!(starter instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        starter.startActivity(intent);
    }

    static Object get(long id) {
        return sInterfaces.get(id);
    }
}
