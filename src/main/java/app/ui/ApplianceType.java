package app.ui;

import android.content.Context;

import app.resources.StringIds;

/**
 * Order matters: fromModel returns the first constant whose prefix matches, and both washer types
 * share one prefix.
 */
public enum ApplianceType {
  AIR_CONDITIONER(ApplianceCategory.AIR,StringIds.airConditioner, "0130"),
  AIR_PURIFIER(ApplianceCategory.AIR,StringIds.airPurifier, "0135"),
  HEALSIO(ApplianceCategory.KITCHEN,StringIds.healsio, "03B8"),
  HOTCOOK(ApplianceCategory.KITCHEN,StringIds.hotcook, "03BB"),
  REFRIGERATOR(ApplianceCategory.KITCHEN,StringIds.refrigerator, "03B7"),
  WASHER_WITH_DRYER(ApplianceCategory.WASH,StringIds.washerWithDryer, "03D3"),
  WASHER_WITHOUT_DRYER(ApplianceCategory.WASH,StringIds.washerWithoutDryer, "03D3"),
  OTHER(null,StringIds.otherAppliance, null),
  ;

  /**
   * The constructor for the enum, using one resource for name and description
   */
  ApplianceType(ApplianceCategory category,int resId, String code) {
    // Name and description resolve to the same string.
    this(category,resId, resId,code);
  }

  /**
   * The constructor for the enum
   */
  ApplianceType(ApplianceCategory category,int id, int descriptionResId, String code) {
    this.category =category;
    nameRes = id;
    this.descRes = descriptionResId;
    // Upper-cased so matching against the upper-cased input ignores case.
    codePrefix = (code != null) ? code.toUpperCase() : null;
  }

  /**
   * The appliance category
   */
  private final ApplianceCategory category;
  /**
   * The prefix of appliance code for the appliance
   */
  private final String codePrefix;

  /**
   * The name resource-id
   */
  private final int nameRes;

  /**
   * The description resource-id
   */
  private final int descRes;

  /**
   * Get appliance-type from appliance-code
   *
   * @param applianceCode appliance-code
   * @return appliance type
   */
  public static ApplianceType fromModel(String applianceCode,String modelName) {
    // A null code gives OTHER without looking at modelName.
    if (applianceCode == null) {
      return OTHER;
    }

    String code = applianceCode.toUpperCase();
    // This one model under the shared washer prefix is diverted before the loop; any other code
    // with that prefix resolves to WASHER_WITH_DRYER, which comes first. modelName is dereferenced
    // whenever the prefix matches, so it must not be null then.
    if(code.startsWith("03D3")&& modelName.equals("ES-GW11D")){
      return WASHER_WITHOUT_DRYER;
    }
    for (ApplianceType element : ApplianceType.values()) {
      if (element.codePrefix != null && code.startsWith(element.codePrefix)) {
        return element;
      }
    }
    // Also reached for codes matching no prefix; OTHER's own null prefix is skipped in the loop.
    return OTHER;
  }

  public String getDescription(Context context) {
    return context.getString(descRes);
  }

  /**
   * The getter for the name-resource
   *
   * @return name-resource
   */
  public String getName(Context context) {
    return context.getString(nameRes);
  }

}
