// Stand-in for the ad SDK (not part of this project, no network): a zone's error, sent to Unity as JSON.
package ir.tapsell.plus;

public class ErrorWrapperModel {
    public String zoneId;
    public String errorMessage;

    public ErrorWrapperModel(String zoneId, String errorMessage) {
        this.zoneId = zoneId;
        this.errorMessage = errorMessage;
    }
}
