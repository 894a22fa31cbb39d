/*
 * Keeps one process-wide registry of SDK modules keyed by short names, and creates each module
 * through reflection from a fixed name-to-class table the first time it is needed. getModule
 * returns a registered module or tries to load it, and preloadModules loads a fixed set in
 * advance. Loading is refused for the QQ, WX and pay modules when their app or offer id is
 * missing. A failed load is logged and leaves the name unregistered, so a later call retries.
 * selfCheckAll runs only in the debug environment: first the bootstrap check, then each loaded
 * module's selfCheck.
 */
package com.tencent.ysdk.module;

import android.app.Activity;

import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.verification.VerificationHelper;
import com.tencent.ysdk.libware.log.Logger;
import com.tencent.ysdk.libware.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 插件管理
 */
public class ModuleManager {

    /**
     * Fixed table from module name to implementation class name, filled once in the static block.
     */
    private static final HashMap moduleClassNames = new HashMap();
    private static volatile ModuleManager instance;

    /**
     * Holds only modules that were created and whose init call returned.
     */
    private final HashMap modules;

    static {
        moduleClassNames.put("user_qq", "com.tencent.ysdk.module.user.impl.qq.QQUserModule");
        moduleClassNames.put("user_wx", "com.tencent.ysdk.module.user.impl.wx.WXUserModule");
        moduleClassNames.put("user_guest", "com.tencent.ysdk.module.user.impl.guest.GuestUserModule");
        moduleClassNames.put("user", "com.tencent.ysdk.module.user.impl.UserModule");
        moduleClassNames.put("stat", "com.tencent.ysdk.module.stat.impl.StatModule");
        moduleClassNames.put("report", "com.tencent.ysdk.module.report.impl.HaboReportModule");
        moduleClassNames.put("bugly", "com.tencent.ysdk.module.bugly.impl.BuglyModule");
        moduleClassNames.put("pay", "com.tencent.ysdk.module.pay.impl.PayModule");
        moduleClassNames.put("realName", "com.tencent.ysdk.module.realName.impl.RealNameModule");
        moduleClassNames.put("icon", "com.tencent.ysdk.module.icon.impl.IconModule");
        moduleClassNames.put("immersiveIcon", "com.tencent.ysdk.module.immersiveicon.impl.ImmersiveIconModule");
        moduleClassNames.put("launchGift", "com.tencent.ysdk.module.launchgift.impl.LaunchGiftModule");
        moduleClassNames.put("msgBox", "com.tencent.ysdk.module.msgbox.impl.MsgBoxModule");
        moduleClassNames.put("share", "com.tencent.ysdk.module.share.impl.ShareModule");
        moduleClassNames.put("h5game", "com.tencent.ysdk.module.h5game.H5GameModule");
    }

    private ModuleManager() {
        modules = new HashMap();
    }

    /**
     * Double-checked locking on the volatile field creates the single instance at most once.
     */
    public static ModuleManager getInstance() {
        if (instance == null) {
            synchronized (ModuleManager.class) {
                if (instance == null) {
                    instance = new ModuleManager();
                }
            }
        }
        return instance;
    }

    /**
     * A non-null name wins over the module's own name, which is used only when name is null. A
     * null module, or two null names, registers nothing, and an existing entry with the same name
     * is replaced.
     */
    private void registerModule(String name, ModuleBase moduleBase) {
        if (moduleBase == null) {
            return;
        }
        if (moduleBase.name == null && name == null) {
            return;
        }
        if (name == null) {
            name = moduleBase.name;
        }
        modules.put(name, moduleBase);
    }

    private void loadModuleByClassName(String name, String moduleClassName) {

        ModuleBase module;
        try {
            Logger.info("ModuleManager", "loadModuleByClassName:" + name);
            // canLoad runs before the class lookup, so a missing id reports the problem and skips
            // the module.
            if (canLoad(name)) {
                Class clazz = Class.forName(moduleClassName);
                // newInstance needs an accessible no-argument constructor; an object that is not a
                // ModuleBase falls through to the warning.
                Object instance = clazz.newInstance();
                if (instance instanceof ModuleBase) {
                    module = (ModuleBase)instance;
                    module.init();
                    registerModule(name, module);
                    return;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached after any caught failure, a refusal by canLoad or a wrong type; the name stays
        // unregistered.
        Logger.warn("ModuleManager", moduleClassName + "load failed.");
    }

    private void loadModuleByName(String name) {
        loadModuleByClassName(name, (String) moduleClassNames.get(name));
    }

    private boolean canLoad(String moduleName) {
        boolean allowed = true;
        // Only these three names are gated; every other name may load.
        if (moduleName.equals("user_qq") && StringUtil.isEmpty(YsdkContext.getInstance().getQQAppId())) {
            allowed = false;
            VerificationHelper.reportMissingQQAppId();
        } else if (moduleName.equals("user_wx") && StringUtil.isEmpty(YsdkContext.getInstance().getWXAppId())) {
            allowed = false;
            VerificationHelper.reportMissingWXAppId();
        } else if (moduleName.equals("pay") && StringUtil.isEmpty(YsdkContext.getInstance().getOfferId())) {
            allowed = false;
            VerificationHelper.reportMissingOfferId();
        }

        return allowed;
    }

    public ModuleBase getModule(String name) {
        ModuleBase module = (ModuleBase) modules.get(name);
        // A failed load leaves module null, and the next call for the same name tries loading again.
        if (module == null) {
            loadModuleByName(name);
            module = (ModuleBase) modules.get(name);
        }
        return module;
    }


    /**
     * Loads the modules in this fixed order; act is not read.
     */
    public void preloadModules(Activity act) {
        loadModuleByName("stat");
        loadModuleByName("msgBox");
        loadModuleByName("user_qq");
        loadModuleByName("user_wx");
        loadModuleByName("user_guest");
        loadModuleByName("user");
        loadModuleByName("pay");
        loadModuleByName("immersiveIcon");
        loadModuleByName("h5game");
    }

    public void selfCheckAll() {
        // In the release environment only a log line is written and no check runs.
        if (!YsdkContext.getInstance().isDebugEnv()) {
            Logger.log("YSDK is using release domain");
            return;
        }
        try {
            VerificationHelper.onSelfCheckStart();
            ModuleBootstrap.runSelfCheck();
            // Only modules already loaded are checked. Any exception stops the remaining checks
            // and skips onSelfCheckEnd, with the stack trace printed.
            Set<Map.Entry> entrySet = modules.entrySet();
            for (Iterator i = entrySet.iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                ModuleBase module = (ModuleBase) entry.getValue();
                module.selfCheck();
            }
            VerificationHelper.onSelfCheckEnd();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
