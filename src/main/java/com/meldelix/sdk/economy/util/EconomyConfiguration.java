/*
 * One shared instance holds the economy's settings: initialize sets the game's values, the
 * player's network identity is set by setSnid or one of the two token setters, and the test,
 * server, developer-mode and client-time settings have their own setters. Methods that change the
 * game or player settings are synchronized; the getters and the other setters are not. onDestroy
 * resets the game and player settings to their defaults and leaves the rest as set.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.EconomyManager;

/**
 * The economy's settings: the game, the player's network, the test environment and what points
 * RemoteService at a server.
 */
public class EconomyConfiguration {
    public enum NetworkMode {
        HUB, HTTP
    }

    private static final EconomyConfiguration sInstance = new EconomyConfiguration();

    /**
     * FULL_ECONOMY by default, and again after onDestroy.
     */
    private EconomyManager.FeatureMode mFeatureMode = EconomyManager.FeatureMode.FULL_ECONOMY;
    private String mGameVersion;
    private int mGameId;
    private int mGameSkuId;
    private EconomyManager.InstallationSource mInstallationSource;
    /**
     * Returned by getHMACSecret; onDestroy clears it with the other game values.
     */
    private String mHMACSecret;
    private SocialUtil.SNID mSnid;
    private long mSnuid;
    private String mSnidToken;
    private boolean mGwfUser;
    private boolean mOmgPop;
    /**
     * NONE until a test environment is set.
     */
    private EconomyManager.TestEnvironment mTestEnvironment = EconomyManager.TestEnvironment.NONE;
    private String mOverrideApiUrl;
    /**
     * HUB by default.
     */
    private NetworkMode mNetworkMode = NetworkMode.HUB;
    private boolean mDeveloperMode;
    private String mClientTime;
    private boolean mUseCurrentClientTime;

    public static EconomyConfiguration sharedConfiguration() {
        return sInstance;
    }

    public synchronized void initialize(EconomyManager.FeatureMode featureMode, String gameVersion, int gameId, int gameSkuId,
            EconomyManager.InstallationSource installationSource, String hmacSecret) {
        // A null feature mode keeps the current one; every other argument, null included, is taken
        // as given.
        if (featureMode != null) {
            mFeatureMode = featureMode;
        }
        mGameVersion = gameVersion;
        mGameId = gameId;
        mGameSkuId = gameSkuId;
        mInstallationSource = installationSource;
        mHMACSecret = hmacSecret;
    }

    /** Forgets the game and the player; the test environment and server settings stay. */
    public synchronized void onDestroy() {
        mFeatureMode = EconomyManager.FeatureMode.FULL_ECONOMY;
        mGameVersion = null;
        mGameId = 0;
        mGameSkuId = 0;
        mInstallationSource = null;
        mHMACSecret = null;
        mSnid = null;
        mSnuid = 0;
        mSnidToken = null;
        mGwfUser = false;
        mOmgPop = false;
    }

    public EconomyManager.FeatureMode getFeatureMode() {
        return mFeatureMode;
    }

    public int getGameId() {
        return mGameId;
    }

    public int getGameSkuId() {
        return mGameSkuId;
    }

    public String getGameVersion() {
        return mGameVersion;
    }

    public String getHMACSecret() {
        return mHMACSecret;
    }

    public EconomyManager.InstallationSource getInstallationSource() {
        return mInstallationSource;
    }

    public SocialUtil.SNID getSnid() {
        return mSnid;
    }

    /**
     * Choosing a network clears both token-user flags; snuid and token are left as they were.
     */
    public synchronized void setSnid(SocialUtil.SNID snid) {
        mSnid = snid;
        mGwfUser = false;
        mOmgPop = false;
    }

    public long getSnuid() {
        return mSnuid;
    }

    public String getSnidToken() {
        return mSnidToken;
    }

    /**
     * Both token setters clear snid and set exactly one of the two flags, so at most one of
     * isGwfUser and isOmgPop is ever true.
     */
    public synchronized void setSnuidAndTokenForGwf(long snuid, String token) {
        mSnid = null;
        mSnuid = snuid;
        mSnidToken = token;
        mGwfUser = true;
        mOmgPop = false;
    }

    public synchronized void setSnuidAndTokenForOmgPop(long snuid, String token) {
        mSnid = null;
        mSnuid = snuid;
        mSnidToken = token;
        mGwfUser = false;
        mOmgPop = true;
    }

    public boolean isGwfUser() {
        return mGwfUser;
    }

    public boolean isOmgPop() {
        return mOmgPop;
    }

    public EconomyManager.TestEnvironment getTestEnvironment() {
        return mTestEnvironment;
    }

    public void setUseTestEnvironment(EconomyManager.TestEnvironment testEnvironment) {
        mTestEnvironment = testEnvironment;
    }

    public String getOverrideApiUrl() {
        return mOverrideApiUrl;
    }

    public void setOverrideApiUrl(String overrideApiUrl) {
        mOverrideApiUrl = overrideApiUrl;
    }

    public void setNetworkMode(NetworkMode networkMode) {
        mNetworkMode = networkMode;
    }

    public boolean isDeveloperMode() {
        return mDeveloperMode;
    }

    public void setUseDeveloperMode(boolean developerMode) {
        mDeveloperMode = developerMode;
    }

    /** The time the server is told the client has: the one set, or now when none is or that is asked for. */
    public String getClientTime() {
        // With no time set, or with the current time asked for, each call formats now as UTC ISO
        // 8601 text with milliseconds; otherwise the stored string is returned as given,
        // unchecked.
        return mUseCurrentClientTime || mClientTime == null ? DateUtils.dateToISO8601(new java.util.Date()) : mClientTime;
    }

    /**
     * Stored as text and never parsed; it is used only while setUseCurrentClientTime is false.
     */
    public void setClientTime(String clientTime) {
        mClientTime = clientTime;
    }

    public void setUseCurrentClientTime(boolean useCurrentClientTime) {
        mUseCurrentClientTime = useCurrentClientTime;
    }
}
