// Stand-in for the ad SDK (not part of this project, no network): the ad networks that the bridge names.
package ir.tapsell.plus.model;

public enum AdNetworkEnum {
    AD_MOB
}
