package com.pelvelin.cfaexam.util;

import com.pelvelin.cfaexam.PrivacyPolicy;

/**
 * 权限弹框文字
 */
public class PermissionStrings {
    /**
     * Evaluated once when the class is initialised, so later changes to privacyAccepted do not
     * update these strings. English is used when it is true.
     */
    public static String privilegeTitle = PrivacyPolicy.privacyAccepted ? "Privilege Request" : "权限申请";
    public static String okButton = PrivacyPolicy.privacyAccepted ? "OK" : "确定";
    public static String cancelButton = PrivacyPolicy.privacyAccepted ? "Cancel" : "取消";
    public static String goToSettings = PrivacyPolicy.privacyAccepted ? "Go to" : "去设置";
    public static String enablePrefix = PrivacyPolicy.privacyAccepted ? "Please enable the " : "请在打开的窗口的权限中开启";
    public static String enableSuffix = PrivacyPolicy.privacyAccepted ? " privilege to use this calculator" : "权限，以正常使用本应用";
}
