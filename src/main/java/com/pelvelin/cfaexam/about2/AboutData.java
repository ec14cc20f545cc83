/*
 * Builds the data for a two-level about list: an insertion-ordered map whose keys are group titles
 * and whose values are one-element lists of "label@value" strings, which the adapter splits on "@"
 * into a name and a value.
 */
package com.pelvelin.cfaexam.about2;

import com.pelvelin.cfaexam.GlobalState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一级菜单加二级菜单
 */
public class AboutData {
    public static Map<String, List<String>> buildInfoMap(){
        Map<String, List<String>> listDataChild = new LinkedHashMap<String, List<String>>();

        List<String> topRated = new ArrayList<String>();
        // Each child string needs a single '@' with text after it, since the adapter shows the
        // part before it and the part after it.
        topRated.add(getBuildInfo());

        List<String> developer = new ArrayList<String>();
        developer.add(getDeveloperInfo());

        List<String> qq = new ArrayList<String>();
        qq.add(getQqInfo());

        //关于->主菜单->版本信息
        listDataChild.put(
                getVersionInfo(),
                topRated
        );

        //关于->Copyright->开发者
        listDataChild.put(
                getCopyrightInfo(),
                developer
        );

        // The support group is added only while privacyDialogDisabled is false.
        if (!GlobalState.privacyDialogDisabled) {
            //关于->技术支持->QQ
            listDataChild.put(
                    getSupportLabel(),
                    qq
            );
        }
        // With privacyDialogDisabled true the map holds two groups; otherwise it holds three.
        return listDataChild;
    }

    private static String getBuildInfo(){
        return "build@1";
    }

    private static String getVersionInfo(){
        return "Version:1.0";
    }

    private static String getDeveloperInfo(){
        return "开发者@示例开发团队";
    }

    private static String getCopyrightInfo(){
        return "Copyright 版权所有";
    }

    private static String getQqInfo(){
        return "QQ@123456789";
    }

    private static String getSupportLabel() {
        return "技术支持";
    }
}
