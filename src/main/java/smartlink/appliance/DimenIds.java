package smartlink.appliance;

/**
 * Same non-final static int holders as StringIds. Values may be reassigned at runtime.
 */
public abstract class DimenIds {
	public static int dimenIdA = 0x7f070116;
	public static int dimenIdB = 0x7f070117;
}
