// Stand-in for the ad SDK (not part of this project, no network): the adapters of the ad networks, one each.
package ir.tapsell.plus;

import java.util.EnumMap;
import java.util.Map;

import ir.tapsell.plus.imp.admob.AdMobAdapter;
import ir.tapsell.plus.model.AdNetworkEnum;

public class AdNetworks {
    private final Map<AdNetworkEnum, Object> adapters = new EnumMap<>(AdNetworkEnum.class);

    AdNetworks() {
        adapters.put(AdNetworkEnum.AD_MOB, new AdMobAdapter());
    }

    public Object getAdapter(AdNetworkEnum adNetwork) {
        return adapters.get(adNetwork);
    }
}
