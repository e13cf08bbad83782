// Stand-in for the ad SDK (not part of this project, no network): a marker for classes kept by name.
package ir.tapsell.plus;

public interface NoProguard {
}
