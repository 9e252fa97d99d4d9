/*
 * Base for records with descriptive string fields and an optional deadline, deciding expiry
 * against the current UTC time and an appliance's last firmware update; with no deadline nothing
 * expires.
 */
package smartlink.appliance;

import java.util.Calendar;
import java.util.TimeZone;

import app.discovery.FirmwareUpdater;

/**
 * 期限切れの判定ロジックを提供する抽象基底クラス。
 */
public abstract class ExpiringBase {
    public String label = "";
    public String uniqueId = "";
    public String regionCode = "";
    public String shortName = "";
    public String vendorName = "";
    public String extraText = "";
    public String note = "";
    public Calendar deadline;

    /** この情報が現在のアプライアンス状態で期限切れかを判定する。 */
    public boolean isExpired(Appliance appliance) {
        if (this.deadline != null) {
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String applianceType = appliance.applianceType;
            String modelCode = appliance.modelCode;
            // Grace is 90 minutes for AIR_CON and the KIM851 cleaner, 22 otherwise: an AIR_CON
            // deadline 100 minutes ago is before now minus 90 and expired, one 30 minutes ago is
            // not.
            int interval = "AIR_CON".equals(applianceType)
                    || ("AIR_CLEANER".equals(applianceType) && "KIM851".equals(modelCode))
                    ? -90
                    : -22;
            now.add(Calendar.MINUTE, interval);
            if (this.deadline.compareTo(now) < 0) {
                return true;
            }
            Calendar lastUpdate = FirmwareUpdater.getLastUpdateTime(appliance.token);
            // A deadline at or before the appliance's last update time also counts as expired;
            // with no recorded update this check is skipped.
            if (lastUpdate != null && this.deadline.compareTo(lastUpdate) <= 0) {
                return true;
            }
        }
        return false;
    }
}
