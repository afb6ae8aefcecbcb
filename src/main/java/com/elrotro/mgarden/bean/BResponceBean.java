/*
 * Base server reply with a numeric result and a description. The sync jobs treat result 1 as
 * success and log the description otherwise.
 */
package com.elrotro.mgarden.bean;

public class BResponceBean {
    private int result;
    private String description;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
