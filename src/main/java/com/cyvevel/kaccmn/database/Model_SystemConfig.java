/*
 * Holds one configuration entry as four strings (pk, design, config name and config value). The
 * four-argument constructor sets them together, the setters set them one at a time, and the
 * getters return them unchanged with no validation.
 */
package com.cyvevel.kaccmn.database;

public class Model_SystemConfig {
    private String mpk;
    private String mdesign;
    private String mconfigName;
    private String mconfigValue;

    public Model_SystemConfig(String _pk, String _design, String _configName, String _configValue) {
        mpk = _pk;
        mdesign = _design;
        mconfigName = _configName;
        mconfigValue = _configValue;
    }
    /**
     * Leaves every field null until its setter is called.
     */
    public Model_SystemConfig() {
    }

    public String getpk() {
        return mpk;
    }

    public String getdesign() {
        return mdesign;
    }

    public String getconfigName() {
        return mconfigName;
    }

    public String getconfigValue() {
        return mconfigValue;
    }

    public void setpk(String pk) {
        mpk = pk;
    }

    public void setdesign(String design) {
        mdesign = design;
    }

    public void setconfigName(String configName) {
        mconfigName = configName;
    }

    public void setconfigValue(String configValue) {
        mconfigValue = configValue;
    }


}
