/*
 * Wraps a MAC address string. fromBytes formats six bytes as two-digit lowercase hex joined by
 * hyphens.
 */
package app.sytalin;

public class MacAddress {
    private String address;

    public MacAddress(String address) {
        this.address = address;
    }

    /**
     * Needs at least six bytes. Negative bytes print unsigned, so (byte) -1 becomes "ff".
     */
    public static MacAddress fromBytes(byte[] bytes) {
        return new MacAddress(
                String.format("%02x-%02x-%02x-%02x-%02x-%02x"
                        , bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]
                )
        );
    }

    @Override
    public String toString() {
        return address;
    }

}
