package com.synovex.locationlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One shared SharedPreferences file for the process. Every setter writes through the single shared
 * editor and commits synchronously before returning.
 */
public class SPUtils {

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private Context context;
    private static SPUtils spUtil = null;

    /**
     * Protected, so subclasses and classes in this package can build their own instance without
     * instance().
     */
    protected SPUtils(Context context) {
        sp = context.getSharedPreferences("XiHeGYApp",Context.MODE_PRIVATE);
        editor = sp.edit();
        this.context = context;
    }

    /**
     * Synchronized so that two threads cannot both see null and create two instances. After the
     * first call, the context argument is ignored.
     */
    public static synchronized SPUtils instance(Context context) {
        if (spUtil == null) {
            spUtil = new SPUtils(context);
        }
        return spUtil;
    }

    /**
     * set the event list version number.
     * @param version
     */
    public void setEventVersion(int version){
        editor.putInt("event_version",version);
        editor.commit();
    }

    /**
     * @return the event version about stored.
     */
    public int getEventVersion(){
        return sp.getInt("event_version",0);
    }

    /**
     * return the point obj version number.
     * @return
     */
    public int getPointVersion(){
        return sp.getInt("point_version",0);
    }

    /**
     * set the point obj version number.
     * @param version
     */
    public void setPointVersion(int version){
        editor.putInt("point_version",version);
        editor.commit();
    }

    /**
     * return the ticket qr code.
     * @return
     */
    public String geTicketQrCode(){
        // Returns null, not an empty string, when no code has been stored.
        return sp.getString("ticket_qr_code",null);
    }

    /**
     * set the ticket qr code.
     * @param qrCode
     */
    public void setTicketQrCode(String qrCode){
        editor.putString("ticket_qr_code",qrCode);
        editor.commit();
    }

    /**
     * storage the int data by giving key.
     * @param key
     * @param value
     */
    public void setKeyAndInt(String key, int value){
        editor.putInt(key,value);
        editor.commit();
    }

    /**
     * storage string data by giving key.
     * @param key
     * @param value
     */
    public void setKeyAndString(String key, String value){
        editor.putString(key,value);
        editor.commit();
    }

    /**
     * storage boolean data by giving key.
     * @param key
     * @param value
     */
    public void setKeyAndBool(String key, Boolean value){
        // value must not be null, because it is unboxed to boolean.
        editor.putBoolean(key,value);
        editor.commit();
    }

    /**
     * return the string value of giving key.
     * @param key
     * @return
     */
    public String getStringOfKey(String key, String defaultValue){
        return sp.getString(key,defaultValue);
    }

    /**
     * return the int value of giving key.
     * @param key
     * @return
     */
    public int getIntOfKey(String key, int defaultValue){
        return sp.getInt(key,defaultValue);
    }

    /**
     * return the boolean value of the giving key.
     * @param key
     * @return
     */
    public boolean getBoolOfKey(String key, Boolean defaultValue){
        // defaultValue must not be null, because it is unboxed to boolean.
        return sp.getBoolean(key,defaultValue);
    }

    /**
     * 完全关闭app是调用，用于清理app关闭时同时清除的字段内容
     */
    public void clearWhenExit(){
        // Putting null removes the key on commit, so later reads return the caller's default.
        editor.putString("app_session",null);
        editor.commit();
        editor.putBoolean("is_registered",false);
        editor.commit();
    }
}
