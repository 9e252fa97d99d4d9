/*
 * Stand-in for the member SDK's string decoder (codec.StringDecoder), which the sign-in code asks
 * for the password of its client key store. It decodes nothing: it hands back the text it is
 * given. The stand-in sign-in service asks for no client certificate, and the app's stand-in key
 * store (assets/CocoroAirClient.pfx) holds no key and opens with any password.
 */
package codec;

public class StringDecoder {
    public String decode(String text) {
        return text;
    }
}
