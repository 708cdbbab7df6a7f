/*
 * Finds door modules by asking the Spring application context for every bean of type DoorModule.
 * Spring must call setApplicationContext before findDoorModules can run.
 */
package com.assaabloy.shared.dsr.chaosrouter;

import com.assaabloy.shared.dsr.modules.DoorModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DoorModuleImplementationFinder implements ApplicationContextAware, DoorModuleFinder {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public List<DoorModule> findDoorModules() {
        List<DoorModule> modules = new ArrayList<>();
        // The context returns a map keyed by bean name; only the values are kept, copied into a
        // new list on each call.
        @SuppressWarnings("unchecked")
        Map<String, DoorModule> moduleNameMap = this.applicationContext.getBeansOfType(DoorModule.class);
        for (DoorModule doorModule : moduleNameMap.values()) {
            modules.add(doorModule);
        }
        return modules;
    }

}
