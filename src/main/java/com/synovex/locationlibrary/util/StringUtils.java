/*
 * Gives one lazily created shared instance with two helpers: an emptiness test and a mapping from
 * search-type constants to label strings.
 */
package com.synovex.locationlibrary.util;

import com.synovex.locationlibrary.contant.Constant;

public class StringUtils {

    private static StringUtils stringUtils = null;

    private StringUtils(){
    }

    /**
     * The instance is created on the first call and reused afterwards; the class holds no state,
     * so every caller gets the same behaviour.
     */
    public static StringUtils instance(){
        if (stringUtils == null){
            stringUtils = new StringUtils();
        }
        return stringUtils;
    }

    public boolean checkEmpty(String str){
        // The literal text "null" also counts as empty, which catches a null reference that was
        // turned into a string; a string of spaces is not empty.
        if (str == null || "".equals(str) || "null".equals(str)){
            return true;
        }else {
            return false;
        }
    }

    /**
     * type 0 = all type ; 1 = 餐饮
     * @param type
     * @return
     */
    public String getKeyByType(int type) {
        String typeName = null;
        // A type that matches none of the six constants leaves typeName null, so callers get null
        // for unknown types.
        switch (type) {
            case Constant.SEARCH_TYPE_ALL:
                typeName = "all";
                break;
            case Constant.SEARCH_TYPE_FOOD:
                typeName = "餐饮";
                break;
            case Constant.SEARCH_TYPE_SHOP:
                typeName = "购物";
                break;
            case Constant.SEARCH_TYPE_SPECIALITY:
                typeName = "特产";
                break;
            case Constant.SEARCH_TYPE_FACILITY:
                typeName = "公共服务";
                break;
            case Constant.SEARCH_TYPE_STAND:
                typeName = "虚拟展位";
                break;
        }
        return typeName;
    }
}
