/*
 * Holds the settings for opening an MQTT connection: clean-session flag, keep-alive interval, user
 * name, password and last will. They sit as plain fields behind the IMqttConnectOptions setters
 * and getters. Nothing is validated or given a default, so unset fields keep false, 0 or null.
 */
package team.uplink.app.mqtt.impl;

import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.objects.LastWill;

public class MqttConnectOptions implements IMqttConnectOptions {

    private boolean mIsClean;
    private int mKeepAliveInterval;
    private String mUserName;
    /**
     * Keeps the caller's array itself rather than a copy. Later changes to that array show through
     * getPassword.
     */
    private char[] mPw;
    private LastWill mLastWill;

    public MqttConnectOptions() {
    }

    @Override
    public void setCleanSession(boolean clean) {
        mIsClean = clean;
    }

    @Override
    public void setKeepAliveInterval(int interval) {
        mKeepAliveInterval = interval;
    }

    @Override
    public void setUserName(String userName) {
        mUserName = userName;
    }

    @Override
    public void setPassword(char[] password) {
        mPw = password;
    }

    @Override
    public void setLastWill(LastWill lastWill) {
        mLastWill = lastWill;
    }

    @Override
    public boolean getCleanSession() {
        return mIsClean;
    }

    @Override
    public int getKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    @Override
    public char[] getPassword() {
        return mPw;
    }

    @Override
    public LastWill getLastWill() {
        return mLastWill;
    }
}
