// Stand-in for the ad SDK (not part of this project, no network): the answer to an ad request; each answer does nothing unless overridden.
package ir.tapsell.plus;

public abstract class AdRequestCallback {
    public void response() {
    }

    public void error(String message) {
    }

    public void nativeAdResponse(String zoneId) {
    }
}
