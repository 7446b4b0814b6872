/*
 * Serializable base for actions carrying a name and a numeric type; subclasses supply describe and
 * isEqual, and the base toJson gives an empty object for them to extend.
 */
package com.velvono.newsmart.data;

import org.json.JSONObject;

import java.io.Serializable;

public abstract class ActionItem implements Serializable {
    private String name = "";
    private int type = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public JSONObject toJson() throws Exception {
        return new JSONObject();
    }

    public abstract String describe();

    /**
     * Equality is decided by subclasses; equals itself is not overridden here.
     */
    public abstract boolean isEqual(ActionItem action);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " name=" + name + " type=" + type;
    }
}
