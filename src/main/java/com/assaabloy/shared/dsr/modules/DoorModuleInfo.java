/*
 * Plain mutable holder of a door module's name, version, build number and description, filled
 * through setters. All fields are null until set. The class does not override equals or hashCode,
 * so two infos with equal values are not equal.
 */
package com.assaabloy.shared.dsr.modules;

/**
 * Name, version, build number and description of a loaded door module.
 */
public class DoorModuleInfo {

    private String name;
    private String version;
    private String buildNumber;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
