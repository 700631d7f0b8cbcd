/*
 * Reads and writes settings in the private "rx_preference" store. The Token and RxInfo are kept as
 * Gson JSON strings through getJson and putJson. The protocol flag, the last version and the three
 * feature flags are stored as plain values. Each setter writes with apply, so later reads from
 * this store see the change at once while the disk write happens in the background.
 */
package com.ixdalio.rx.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixdalio.rx.entity.RxInfo;
import com.ixdalio.rx.network.app.Token;

/**
 * App settings: the API token, RxInfo, the accepted protocol and version, and the feature flags
 * the config sync stores.
 */
public class PreferenceUtils {
    private static final String NAME = "rx_preference";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_RX_INFO = "rx_info";
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_ENABLE_REGISTER = "enable_register";
    private static final String KEY_ENABLE_VERIFY_FACE = "enable_verify_face";
    private static final String KEY_ENABLE_LOGIN_VERIFY_FACE = "enable_login_verify_face";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public PreferenceUtils(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when the key is absent and when the stored JSON fails to parse, so a
     * corrupt value behaves as unset.
     */
    private <T> T getJson(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null value stores a null string, which SharedPreferences treats as removing the key, so a
     * later getJson returns null.
     */
    private void putJson(String key, Object value) {
        preferences.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    /** null when none is stored */
    public Token getToken() {
        return getJson(KEY_TOKEN, Token.class);
    }

    /**
     * Passing null clears the stored token.
     */
    public void setToken(Token token) {
        putJson(KEY_TOKEN, token);
    }

    /** null when none is stored */
    public RxInfo getRxInfo() {
        return getJson(KEY_RX_INFO, RxInfo.class);
    }

    /**
     * Passing null clears the stored RxInfo.
     */
    public void setKeyRxInfo(RxInfo rxInfo) {
        putJson(KEY_RX_INFO, rxInfo);
    }

    /**
     * Reads false until an acceptance is saved, so a fresh install counts the protocol as not
     * accepted.
     */
    public boolean getProtocol() {
        return preferences.getBoolean(KEY_PROTOCOL, false);
    }

    public void saveProtocol(boolean accepted) {
        preferences.edit().putBoolean(KEY_PROTOCOL, accepted).apply();
    }

    /**
     * Reads 0 when no version has been saved yet.
     */
    public int getLastVersion() {
        return preferences.getInt(KEY_LAST_VERSION, 0);
    }

    public void saveLastVersion(int version) {
        preferences.edit().putInt(KEY_LAST_VERSION, version).apply();
    }

    /**
     * The three feature flags read false until a setter stores true, so each feature stays off by
     * default.
     */
    public boolean isEnableRegister() {
        return preferences.getBoolean(KEY_ENABLE_REGISTER, false);
    }

    public void setEnableRegister(boolean enable) {
        preferences.edit().putBoolean(KEY_ENABLE_REGISTER, enable).apply();
    }

    public boolean isEnableVerifyFace() {
        return preferences.getBoolean(KEY_ENABLE_VERIFY_FACE, false);
    }

    public void setEnableVerifyFace(boolean enable) {
        preferences.edit().putBoolean(KEY_ENABLE_VERIFY_FACE, enable).apply();
    }

    public boolean isEnableLoginVerifyFace() {
        return preferences.getBoolean(KEY_ENABLE_LOGIN_VERIFY_FACE, false);
    }

    public void setEnableLoginVerifyFace(boolean enable) {
        preferences.edit().putBoolean(KEY_ENABLE_LOGIN_VERIFY_FACE, enable).apply();
    }
}
