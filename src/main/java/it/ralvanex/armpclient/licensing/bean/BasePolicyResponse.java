package it.ralvanex.armpclient.licensing.bean;

import java.io.Serializable;

/**
 * A policy's name and value as the licensing server answers them.
 */
public class BasePolicyResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
