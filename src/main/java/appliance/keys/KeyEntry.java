/*
 * Immutable pair of a title and a display code, compared by value so it can serve as a HashSet
 * element. Instances come only from the create factory.
 */
package appliance.keys;

/**
 * A title and the code shown for it, as kept in the key sets.
 */
public final class KeyEntry {
    private final String title;
    private final String displayCode;

    private KeyEntry(String title, String displayCode) {
        this.title = title;
        this.displayCode = displayCode;
    }

    /**
     * Does not reject null. Both values must be non-null, because equals and hashCode call methods
     * on them.
     */
    public static KeyEntry create(String title, String displayCode) {
        return new KeyEntry(title, displayCode);
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayCode() {
        return displayCode;
    }

    // Entries live in sets, so two entries with the same title and code are one entry.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyEntry)) {
            return false;
        }
        KeyEntry other = (KeyEntry) o;
        // Both parts must match. Entries with the same title but different codes are two entries.
        return title.equals(other.title) && displayCode.equals(other.displayCode);
    }

    @Override
    public int hashCode() {
        // Derived from the same two fields as equals, so equal entries hash alike, as HashSet
        // requires.
        return title.hashCode() * 31 + displayCode.hashCode();
    }
}
