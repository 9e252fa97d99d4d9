package app.rewarded;

public interface Metadata {
    /**
     * Shared default instance; its fixed values are defined in EmptyMetadata.
     */
    Metadata EMPTY = new EmptyMetadata();

    int getWeight();

    String getLabel();
}
