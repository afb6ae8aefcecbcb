/*
 * Adds an order info string and a list of strings to the base result and description, each with a
 * getter and a setter.
 */
package com.elrotro.mgarden.bean;

import java.util.List;

public class PayOrderResponceBean extends BResponceBean {
    private String orderInfo;
    private List<String> list;

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }
}
