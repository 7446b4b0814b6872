/*
 * Holds one family record read from a JSON object with four required string fields. Each org.json
 * getString call throws when its key is missing, so construction fails instead of leaving the
 * empty defaults.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.utils.Logcat;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyItem implements Serializable {

    /**
     * Copied from the "_id" key without changes; get_id returns it as is.
     */
    private String _id = "";
    private String adminName = "";
    private String adminPhone = "";
    private String familyName = "";

    /**
     * Reads the keys in a fixed order, and the first missing key stops construction with a
     * JSONException.
     */
    public FamilyItem(JSONObject o) throws JSONException {
        _id = o.getString("_id");
        adminName = o.getString("adminName");
        adminPhone = o.getString("adminPhone");
        familyName = o.getString("familyName");
        Logcat.v("new FamilyItem==>" + this);
    }

    public String get_id() {
        return _id;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public String getFamilyName() {
        return familyName;
    }

    @Override
    public String toString() {
        return "FamilyItem{" +
                "_id='" + _id + '\'' +
                ", adminName='" + adminName + '\'' +
                ", adminPhone='" + adminPhone + '\'' +
                ", familyName='" + familyName + '\'' +
                '}';
    }
}
