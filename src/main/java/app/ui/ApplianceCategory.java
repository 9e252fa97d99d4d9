/*
 * Top-level appliance families that group the ApplianceType constants.
 */
package app.ui;

public enum ApplianceCategory {
  AIR,
  KITCHEN,
  WASH
}
