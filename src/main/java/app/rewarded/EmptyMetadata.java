/*
 * Fixed Metadata behind Metadata.EMPTY, reporting weight 1 and an empty label.
 */
package app.rewarded;

final class EmptyMetadata implements Metadata {
    @Override
    public final int getWeight() {
        return 1;
    }

    @Override
    public final String getLabel() {
        return "";
    }
}
