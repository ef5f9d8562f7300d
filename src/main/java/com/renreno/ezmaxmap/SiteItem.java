/*
 * Holds the display state of one offline site row: title, count text and its background color,
 * toggle flag, id, and progress bar visibility and percentage. SiteListAdapter reads these through
 * the getters on each bind and changes the toggle flag when the row's switch is clicked.
 */
package com.renreno.ezmaxmap;

/**
 * SiteItem Class
 */
public class SiteItem {

    // Class variables
    private String mSiteTitle;
    private String mSiteCount;
    /**
     * A color string that the adapter passes to Color.parseColor; an empty string means the badge
     * gets no background.
     */
    private String mSiteCountColor;
    /**
     * The adapter's switch handler clears this flag on every other switched-on site before it sets
     * the flag on the chosen one.
     */
    private boolean mIsSiteToggle;
    private String mSiteId;
    private int mSiteImage;
    private boolean isOfflineDefaultSite;
    /**
     * Passed straight to View.setVisibility, so it must be one of the View visibility constants.
     */
    private int mProgressVisible;
    /**
     * Truncated to int when it is set on the progress bar; for example, 42.9 shows as 42.
     */
    private double mProgressPercentage;

    // Constructor
    public SiteItem(String mSiteTitle, String mSiteCount, boolean mIsSiteToggle, String mSiteId, String mSiteCountColor, int mProgressVisible, double mProgressPercentage) {
        // Defaults are assigned first and then overwritten by the arguments below. Only mSiteImage
        // and isOfflineDefaultSite keep theirs, -1 and false.
        this.mSiteImage = -1;
        this.mSiteTitle = "";
        this.mSiteCount = "";
        this.mIsSiteToggle = false;
        this.mSiteId = "";
        this.mSiteCountColor = "";
        this.isOfflineDefaultSite = false;
        this.mProgressVisible = 0;
        this.mProgressPercentage = 0.00;

        this.mSiteTitle = mSiteTitle;
        this.mSiteCount = mSiteCount;
        this.mIsSiteToggle = mIsSiteToggle;
        this.mSiteId = mSiteId;
        this.mSiteCountColor = mSiteCountColor;
        this.mProgressVisible = mProgressVisible;
        this.mProgressPercentage = mProgressPercentage;
    }

    // Getter/Setters
    public String getSiteTitle() {
        return mSiteTitle;
    }
    public void setSiteTitle(String siteTitle) {
        mSiteTitle = siteTitle;
    }

    public String getSiteCount() {
        return mSiteCount;
    }
    public void setSiteCount(String siteCount) {
        mSiteCount = siteCount;
    }

    public boolean isIsSiteToggle() {
        return mIsSiteToggle;
    }
    public void setIsSiteToggle(boolean isSiteToggle) {
        mIsSiteToggle = isSiteToggle;
    }

    public String getSiteId() {
        return mSiteId;
    }
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }

    public String getSiteCountColor() {
        return mSiteCountColor;
    }
    public void setSiteCountColor(String siteCountColor) {
        mSiteCountColor = siteCountColor;
    }

    public int getProgressVisible() {
        return mProgressVisible;
    }
    public void setProgressVisible(int progressVisible) {
        mProgressVisible = progressVisible;
    }

    public double getProgressPercentage() {
        return mProgressPercentage;
    }
    public void setProgressPercentage(double progressPercentage) {
        mProgressPercentage = progressPercentage;
    }
}
