/*
 * Keeps one instance per service interface, built through a public no-argument constructor and
 * started with onLoad on the shared context. Implementations are either bound and started at once
 * by registerService, or only recorded by registerServiceWithoutBound and started later, in order
 * by loadRegisterService or lazily on the first getService call. A class that already has an
 * instance is shared by exact class match rather than built again, so one object can serve several
 * interfaces. A list of interfaces being loaded lets getService detect a service whose onLoad
 * asks, directly or through others, for itself. unloadAll calls onUnload on the instances and
 * empties the map.
 */
package com.tencent.falco.framework;

import com.tencent.component.appx.utils.FalcoUtils;
import com.tencent.falco.base.IService;
import com.tencent.falco.base.context.FalcoContext;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServiceCenter {

    /**
     * Maps each interface to its live instance; the same object may sit under several keys, and
     * insertion order is kept.
     */
    private Map<Class<? extends IService>, IService> mServiceContainer = new LinkedHashMap<>();
    /**
     * Maps each interface to its implementation class, recorded without building an instance.
     */
    private Map<Class<? extends IService>, Class<?>> mTempStoreService = new LinkedHashMap<>();
    /**
     * Interfaces whose load has started; an entry still here while its implementation is not in
     * the loaded list marks a load in progress.
     */
    private List<Class> onLoadingServiceList = new ArrayList<>();
    /**
     * Implementation classes whose onLoad completed, checked so that one is not built twice.
     */
    private List<Class<?>> successLoadedServiceList = new ArrayList<>();
    Logger logger;
    FalcoContext falcoContext;

    ServiceCenter(FalcoContext falcoContext) {
        this.falcoContext = falcoContext;
    }

    <T extends IService> T getService(Class<? extends T> clazz) {
        // Types whose class name contains this package text are only looked up in the map, never
        // built here, so an unbound one yields null.
        if (clazz.getName().contains("com.tencent.falco.base")) {
            return (T) mServiceContainer.get(clazz);
        }
        Class<?> cls = mTempStoreService.get(clazz);
        // When it does not throw, this check also appends clazz to the loading list. Example: A's
        // onLoad asks for B and B's onLoad asks for A; A is still in the list and its class is not
        // yet loaded, so the request for A throws and lists [A, B].
        if (onLoadingServiceList.contains(clazz) && !successLoadedServiceList.contains(cls) || !onLoadingServiceList.add(clazz)) {
            throw new RuntimeException("存在循环依赖关系,请使用@AutoRegister 注解添加对应的依赖关系解决，谢谢  \n" + Arrays.toString(onLoadingServiceList.toArray()));
        }
        // Also taken when clazz was never recorded, since cls is then null: the constructor lookup
        // throws NullPointerException, which is caught, and the caller gets null.
        if (!successLoadedServiceList.contains(cls)) {
            // The warning and its stack trace appear only in debug mode; the logger is created on
            // first use.
            if (FalcoUtils.AppConfig.debug()) {
                if (logger == null) {
                    logger = LoggerFactory.getLogger(ServiceCenter.class);
                }
                logger.error("警告！没添加对" + clazz + "的依赖关系！！请在注解添加对应的依赖。 调用堆栈如下：" + Arrays.toString(Thread.currentThread().getStackTrace()));
            }
            try {
                //使用newInstance()方法创建类的实例，并调用被加载的类中的构造方法。该方法要求：一个类中必须要有一个无参的构造器。
                IService service = (IService) cls.getConstructor().newInstance();//没有参数
                // The instance is stored before onLoad runs. If onLoad throws, it is taken out
                // again, so no half-loaded instance is handed out.
                mServiceContainer.put(clazz, service);
                service.onLoad(falcoContext);//对象初始化代码逻辑放到onLoad中
                // 放入载入成功列表
                successLoadedServiceList.add(cls);
                // 清除正在加载的服务列表
                onLoadingServiceList.remove(clazz);
            } catch (Exception e) {
                // Failures are only printed. The caller then gets null, and the next request tries
                // again.
                mServiceContainer.remove(clazz);
                onLoadingServiceList.remove(clazz);
                System.out.println(e.toString());
            }
        } else {
            // The implementation is already loaded under another interface. The existing instance
            // is reused, matched by class, so one implementation serving several
            // interfaces is built once.
            if (!mServiceContainer.containsKey(clazz)) {
                // Matching uses ==, so a subclass of the loaded class does not count.
                for (Map.Entry<Class<? extends IService>, IService> map : mServiceContainer.entrySet()) {
                    if (map.getValue().getClass() == cls) {
                        mServiceContainer.put(clazz, map.getValue());
                        return (T) mServiceContainer.get(clazz);
                    }
                }
            }
        }
        return (T) mServiceContainer.get(clazz);
    }

    /**
     * Each map entry gets onUnload, so an instance shared by two interfaces is unloaded twice.
     * Only the instance map is emptied; registrations and the loaded list stay.
     */
    synchronized void unloadAll() {
        for (Map.Entry<Class<? extends IService>, IService> map : mServiceContainer.entrySet()) {
            map.getValue().onUnload();
        }
        mServiceContainer.clear();
    }

    /**
     * 注册服务，把服务纳入容器管理中。
     *
     * @param interfaceClass IService
     * @param implementClass Implement class
     */

    void registerService(Class<? extends IService> interfaceClass, Class<?> implementClass) {
        // Reuse is decided by the implementation class, so one implementation serving several
        // interfaces shares one instance.
        for (Map.Entry<Class<? extends IService>, IService> map : mServiceContainer.entrySet()) {
            // Exact class match, as in getService.
            if (map.getValue().getClass() == implementClass) {
                mServiceContainer.put(interfaceClass, map.getValue());
                return;
            }
        }
        try {
            // Any failure here, including onLoad throwing after the instance was stored, is
            // wrapped in an unchecked exception.
            Constructor<?> constructor = implementClass.getConstructor();   //构造函数没有参数
            IService service = (IService) constructor.newInstance();    //抛出弱类型异常ClassCastException
            mServiceContainer.put(interfaceClass, service);
            service.onLoad(falcoContext);
        } catch (Exception e) {
            throw new RuntimeException("service interface not found " + interfaceClass + ", " + implementClass, e);
        }
    }

    /**
     * Resolves the class by name, then reuses or builds as the Class overload does, but onLoad
     * runs before the instance is stored, so it is visible only after onLoad returns.
     */
    void registerService(Class<? extends IService> interfaceClass, String implementClassName) {
        try {
            Class mClass = Class.forName(implementClassName);
            if (mClass != null) {
                for (Map.Entry<Class<? extends IService>, IService> map : mServiceContainer.entrySet()) {
                    if (map.getValue().getClass() == mClass) {
                        mServiceContainer.put(interfaceClass, map.getValue());
                        return;
                    }
                }
                IService service = (IService) mClass.getConstructor().newInstance();
                service.onLoad(falcoContext);
                mServiceContainer.put(interfaceClass, service);
            }
        } catch (Exception e) {
            throw new RuntimeException("service interface not found " + interfaceClass + "," + implementClassName, e);
        }

    }

    /**
     * Both names must resolve or the call fails; a repeated interface name replaces the earlier
     * implementation while keeping its place in iteration order.
     */
    void registerServiceWithoutBound(String interfaceClassName, String implementClassName) {
        try {
            Class<?> cls = Class.forName(implementClassName);
            Class interfaceClass = Class.forName(interfaceClassName);
            mTempStoreService.put(interfaceClass, cls);
        } catch (Exception e) {
            throw new RuntimeException("service interface not found " + interfaceClassName + "," + implementClassName, e);
        }

    }

    /**
     * Starts every recorded implementation in registration order. Example: A then B are recorded
     * and A's onLoad asks for B; B is built lazily, and when the loop reaches B its class is
     * already loaded, so it is only shared.
     */
    void loadRegisterService() {
        for (Map.Entry<Class<? extends IService>, Class<?>> map : mTempStoreService.entrySet()) {
            if (!successLoadedServiceList.contains(map.getValue())) {
                try {
                    // Marks the interface so that a getService call from onLoad can detect a cycle
                    // back to it.
                    onLoadingServiceList.add(map.getKey());
                    IService service = (IService) map.getValue().getConstructor().newInstance();
                    mServiceContainer.put(map.getKey(), service);
                    service.onLoad(falcoContext);
                    // The whole list is cleared, which also drops entries added by nested
                    // getService calls.
                    onLoadingServiceList.clear();
                    successLoadedServiceList.add(map.getValue());
                } catch (Exception e) {
                    mServiceContainer.remove(map.getKey());
                    onLoadingServiceList.remove(map.getKey());
                    // Failures are printed and the loop goes on; the interface can still be built
                    // by a later getService call.
                    e.printStackTrace();
                }
            } else {
                // This implementation was already loaded. The instance is shared with this
                // interface by class match.
                if (!mServiceContainer.containsKey(map.getKey())) {
                    for (Map.Entry<Class<? extends IService>, IService> mapInner : mServiceContainer.entrySet()) {
                        if (mapInner.getValue().getClass() == map.getValue()) {
                            mServiceContainer.put(map.getKey(), mapInner.getValue());
                            break;
                        }
                    }
                }
            }
        }

    }

}
