/*
 * One reassignable fixed ID and the R.array ID of security_types.
 */
package app.resources;

import jp.co.welrirel.hms.smartlink.R;

public abstract class MiscIds {
    public static int miscId = 2130903041;

    public static final int securityTypes = R.array.security_types;
}
