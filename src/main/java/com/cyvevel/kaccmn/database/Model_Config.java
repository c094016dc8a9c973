package com.cyvevel.kaccmn.database;

/**
 * One tblConfig row: a name/value pair. The id is 0 unless the row was read back from the
 * database, so only loaded configs can be passed to updateConfig.
 */
public class Model_Config {
    private int id;
    private String name;
    private String value;

    /**
     * Use this constructor for a new row; its id stays 0.
     */
    public Model_Config(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Model_Config(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the value can change; the id and name are fixed at construction.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
