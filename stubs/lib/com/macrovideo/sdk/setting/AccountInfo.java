// Stand-in for the camera vendor SDK (com.macrovideo.sdk): the result of setting a camera's user and password, echoing them.
package com.macrovideo.sdk.setting;

public class AccountInfo {
    private final int nResult;
    private final String strUserName, strPassword;

    AccountInfo(int nResult, String strUserName, String strPassword) {
        this.nResult = nResult;
        this.strUserName = strUserName;
        this.strPassword = strPassword;
    }

    public int getnResult() { return nResult; }
    public String getStrUserName() { return strUserName; }
    public String getStrPassword() { return strPassword; }
}
