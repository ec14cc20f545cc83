package com.pelvelin.cfaexam.util;

import com.pelvelin.cfaexam.GlobalState;

/**
 * 权限弹框文字
 */
public class PermissionStrings {
    /**
     * Evaluated once when the class is initialised, so later changes to privacyDialogDisabled do not
     * update these strings. English is used when it is true.
     */
    public static String privilegeTitle = GlobalState.privacyDialogDisabled ? "Privilege Request" : "权限申请";
    public static String okButton = GlobalState.privacyDialogDisabled ? "OK" : "确定";
    public static String cancelButton = GlobalState.privacyDialogDisabled ? "Cancel" : "取消";
    public static String goToSettings = GlobalState.privacyDialogDisabled ? "Go to" : "去设置";
    public static String enablePrefix = GlobalState.privacyDialogDisabled ? "Please enable the " : "请在打开的窗口的权限中开启";
    public static String enableSuffix = GlobalState.privacyDialogDisabled ? " privilege to use this calculator" : "权限，以正常使用本应用";
}
