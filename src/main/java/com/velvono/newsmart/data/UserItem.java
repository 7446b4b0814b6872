/*
 * Represents one family member read from a JSON object with "nickname", "phone" and "isAdmin", and
 * toJson writes those same keys back. getNickname can replace the stored nickname with the
 * signed-in user's own nick, which a later toJson then carries.
 */
package com.velvono.newsmart.data;

import android.content.Context;

import com.velvono.newsmart.utils.Logcat;

import org.json.JSONException;
import org.json.JSONObject;

public class UserItem {
    private String nickname;
    private String phone;
    private int isAdmin;
    /**
     * getString and getInt throw JSONException when a key is missing or cannot be converted, so
     * the constructor fails instead of keeping the defaults.
     */
    public UserItem(JSONObject info) throws JSONException {
        nickname = "";
        phone = "";
        isAdmin = 0;
        nickname = info.getString("nickname");
        phone = info.getString("phone");
        isAdmin = info.getInt("isAdmin");
        Logcat.v("new UserItem==>" + this);
    }

    public JSONObject toJson() throws Exception {
        JSONObject item = new JSONObject();
        item.put("nickname", nickname);
        item.put("phone", phone);
        item.put("isAdmin", isAdmin);
        return item;
    }

    /**
     * If phone equals UserInfo's phone, for example both "123" with stored "Ann" and current nick
     * "Bo", the field becomes "Bo" and stays that way.
     */
    public String getNickname(Context context){
        UserInfo user = UserInfo.getInstance(context);
        if(phone.equals(user.getPhone())) {
            Logcat.e("set family member's nick: " + nickname + " to current user name: " + user.getNick());
            nickname = user.getNick();
        }
        return nickname;
    }
    public String getPhone(){ return phone; }
    /**
     * Only the value 9 counts as admin, so 1 or 0 both give false.
     */
    public boolean getIsAdmin(){ return isAdmin == 9;}
    /**
     * Returns the nickname, not the new flag.
     */
    public  String setIsAdmin(int isAdmin){
        this.isAdmin = isAdmin;
        return nickname;
    }

    @Override
    public String toString() {
        return "UserItem{" +
                "nickname='" + nickname + '\'' +
                ", phone='" + phone + '\'' +
                ", isAdmin=" + isAdmin +
                '}';
    }
}
