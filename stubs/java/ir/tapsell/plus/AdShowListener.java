// Stand-in for the ad SDK (not part of this project, no network): the events of a shown ad.
package ir.tapsell.plus;

public interface AdShowListener {
    void onOpened();

    void onClosed();

    void onRewarded();

    void onError(String error);
}
