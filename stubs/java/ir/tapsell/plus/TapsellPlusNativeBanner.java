// Stand-in for the ad SDK (not part of this project, no network): a native banner, sent to Unity as JSON.
package ir.tapsell.plus;

public class TapsellPlusNativeBanner {
    public boolean error;
    public String errorMessage;
    public String zoneId;
    public String adNetworkZoneId;
    public String adNetwork;
}
