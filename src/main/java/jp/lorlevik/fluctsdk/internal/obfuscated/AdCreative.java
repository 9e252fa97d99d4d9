/*
 * An immutable record of one parsed creative. It holds the adapter class name, ordering values,
 * tracking URL, three pkv strings, the parameter map and the creative type. Only some of the
 * fields have getters.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.util.Map;

/**
 * One creative of an ad server response: which network adapter plays it, in what order, its
 * tracking URL and its parameters.
 */
public class AdCreative {

    /**
     * ADNW is the only type.
     */
    public enum AdType {
        ADNW
    }

    private final String className;
    private final int priority;
    private final int loadOrder;
    private final String trackingUrl;
    private final String pkvP;
    private final String pkvK;
    private final String pkvV;
    /**
     * Stored and returned as given, with no copy.
     */
    private final Map<String, String> parameters;
    private final AdType type;

    public AdCreative(String className, int priority, int loadOrder, String trackingUrl, String pkvP, String pkvK,
            String pkvV, Map<String, String> parameters, AdType type) {
        this.className = className;
        this.priority = priority;
        this.loadOrder = loadOrder;
        this.trackingUrl = trackingUrl;
        this.pkvP = pkvP;
        this.pkvK = pkvK;
        this.pkvV = pkvV;
        this.parameters = parameters;
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    /** Lower values are tried first. */
    public int getPriority() {
        return priority;
    }

    public AdType getType() {
        return type;
    }

    /** The impression URL; only ADNW creatives have one. */
    public String getTrackingUrl() {
        return trackingUrl;
    }

    /** The network's parameters, e.g. its placement IDs and the "price" of a bid. */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
