/*
 * Lets the user pick an air-conditioner mode, fan setting and swing setting from three rows of
 * buttons, then sends the three picked codes to the hosting activity as one command. onViewReady
 * must run first. It gives each button a click listener and a tag holding its code, and it stores
 * the activity as the callback that every click notifies. onSettingsLoaded then shows or hides
 * buttons and whole sections according to the loaded state's flags. It reads the codes the
 * activity last saved, swaps out codes whose buttons were hidden, and selects the rest by
 * simulating clicks. The three selected views are the only selection state; their tags are what
 * the send button and the get methods return.
 */
package app.aircon;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;

import aircon.frame.AirconState;

import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.activity.AirConControlActivity;

import smartlink.appliance.ExpiringBase;
import smartlink.appliance.ViewIds;

public class AirConSettingFragment extends BaseFragment {

  public static final String FRAGMENT_TAG = "a";

  //================================ モード項目 ================================
  public final HashMap modeOptions = new HashMap() {
    {
      // Each entry maps a mode code to its button id. selectMode accepts a saved code only if it
      // is a key here.
      put("41", new OptionEntry("41", ViewIds.modeButton41));
      put("31", new OptionEntry("31", ViewIds.modeButton31));
      put("33", new OptionEntry("33", ViewIds.modeButton33));
      put("35", new OptionEntry("35", ViewIds.modeButton35));
      put("37", new OptionEntry("37", ViewIds.modeButton37));
      put("38", new OptionEntry("38", ViewIds.modeButton38));
    }
  };

  //================================ 強/弱項目 ================================
  public final HashMap fanOptions = new HashMap() {
    {
      // Fan codes mapped to their button ids, used by selectFan in the same way.
      put("01", new OptionEntry("01", ViewIds.fanButton01));
      put("02", new OptionEntry("02", ViewIds.fanButton02));
      put("03", new OptionEntry("03", ViewIds.fanButton03));
      put("00", new OptionEntry("00", ViewIds.fanButton00));
      put("04", new OptionEntry("04", ViewIds.fanButton04));
      put("05", new OptionEntry("05", ViewIds.fanButton05));
      put("07", new OptionEntry("07", ViewIds.fanButton07));
    }
  };

  //================================ スイング項目 ================================
  public final HashMap swingOptions = new HashMap() {
    {
      // Swing codes mapped to their button ids, used by selectSwing in the same way.
      put("02", new OptionEntry("02", ViewIds.swingButton02));
      put("03", new OptionEntry("03", ViewIds.swingButton03));
      put("0A", new OptionEntry("0A", ViewIds.swingButton0A));
      put("01", new OptionEntry("01", ViewIds.swingButton01));

      put("08", new OptionEntry("08", ViewIds.swingButton08));
      put("07", new OptionEntry("07", ViewIds.swingButton07));
      put("0F", new OptionEntry("0F", ViewIds.swingButton0F));
    }
  };

  /**
   * The highlighted button in each row, or null before that row's first click. The click listeners
   * keep at most one button selected per row, and the selected view's tag is the code that gets
   * sent.
   */
  private View selectedMode;
  private View selectedFan;
  private View selectedSwing;

  @Override
  public void onViewReady(View view) {
    // This must be set before any button is clicked, including the simulated clicks from
    // onSettingsLoaded, because every listener calls host.onUserAction(). The hosting activity has
    // to implement UserActionCallback or this cast throws.
    host = (UserActionCallback) getActivity();

    // Setup mode options
    View viewA1 = view.findViewById(ViewIds.modeButton41);
    viewA1.setOnClickListener(new ModeClickListener("41"));
    // The tag is the code read back by the send button and by the get methods, so it must equal
    // this button's key in modeOptions; the same holds for every button below.
    viewA1.setTag("41");

    View viewA2 = view.findViewById(ViewIds.modeButton31);
    viewA2.setOnClickListener(new ModeClickListener("31"));
    viewA2.setTag("31");

    View viewB1 = view.findViewById(ViewIds.modeButton33);
    viewB1.setOnClickListener(new ModeClickListener("33"));
    viewB1.setTag("33");

    View viewB2 = view.findViewById(ViewIds.modeButton35);
    viewB2.setOnClickListener(new ModeClickListener("35"));
    viewB2.setTag("35");

    View viewC = view.findViewById(ViewIds.modeButton37);
    viewC.setOnClickListener(new ModeClickListener("37"));
    viewC.setTag("37");

    View viewD = view.findViewById(ViewIds.modeButton38);
    viewD.setOnClickListener(new ModeClickListener("38"));
    viewD.setTag("38");

    // Strength mode options
    View viewStrength1 = view.findViewById(ViewIds.fanButton01);
    viewStrength1.setOnClickListener(new FanClickListener("01"));
    viewStrength1.setTag("01");

    View viewStrength2 = view.findViewById(ViewIds.fanButton02);
    viewStrength2.setOnClickListener(new FanClickListener("02"));
    viewStrength2.setTag("02");

    View viewStrength3 = view.findViewById(ViewIds.fanButton03);
    viewStrength3.setOnClickListener(new FanClickListener("03"));
    viewStrength3.setTag("03");

    View viewStrengthAuto = view.findViewById(ViewIds.fanButton00);
    viewStrengthAuto.setOnClickListener(new FanClickListener("00"));
    viewStrengthAuto.setTag("00");

    View viewStrengthIon = view.findViewById(ViewIds.fanButton04);
    viewStrengthIon.setOnClickListener(new FanClickListener("04"));
    viewStrengthIon.setTag("04");

    View viewStrengthIonCombMax = view.findViewById(ViewIds.fanButton05);
    viewStrengthIonCombMax.setOnClickListener(new FanClickListener("05"));
    viewStrengthIonCombMax.setTag("05");

    View viewStrengthIonCasibelOn = view.findViewById(ViewIds.fanButton07);
    viewStrengthIonCasibelOn.setOnClickListener(new FanClickListener("07"));
    viewStrengthIonCasibelOn.setTag("07");

    // Swing mode options
    View viewSwingUpDown = view.findViewById(ViewIds.swingButton02);
    viewSwingUpDown.setOnClickListener(new SwingClickListener("02"));
    viewSwingUpDown.setTag("02");

    View viewSwingUpertoDown = view.findViewById(ViewIds.swingButton03);
    viewSwingUpertoDown.setOnClickListener(new SwingClickListener("03"));
    viewSwingUpertoDown.setTag("03");

    View viewSwingTrackUpDown = view.findViewById(ViewIds.swingButton0A);
    viewSwingTrackUpDown.setOnClickListener(new SwingClickListener("0A"));
    viewSwingTrackUpDown.setTag("0A");

    View viewSwingStop = view.findViewById(ViewIds.swingButton01);
    viewSwingStop.setOnClickListener(new SwingClickListener("01"));
    viewSwingStop.setTag("01");

    View viewSwingLeftRight = view.findViewById(ViewIds.swingButton08);
    viewSwingLeftRight.setOnClickListener(new SwingClickListener("08"));
    viewSwingLeftRight.setTag("08");

    View viewSwingLeftRightLeftToRight = view.findViewById(ViewIds.swingButton07);
    viewSwingLeftRightLeftToRight.setOnClickListener(new SwingClickListener("07"));
    viewSwingLeftRightLeftToRight.setTag("07");

    View viewSwingCasibel = view.findViewById(ViewIds.swingButton0F);
    viewSwingCasibel.setOnClickListener(new SwingClickListener("0F"));
    viewSwingCasibel.setTag("0F");

    // Set up the button that sends the selected mode, fan and swing
    View getSettingButton = view.findViewById(ViewIds.sendButton);
    getSettingButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The send handler casts the activity to AirConControlActivity, so it only works when
            // hosted by that activity.
            AirConControlActivity ac = (AirConControlActivity) getActivity();

            requireView().findViewById(ViewIds.modeSection);
            requireView().findViewById(ViewIds.fanSection);

            // These values are used when a row has no selection. They are the same defaults that
            // getModeValue, getFanValue and getSwingValue return.
            String sendMode = "41"; // Mode mặc định
            String sendFan = "FF"; // Fan mặc định
            String sendSwing = "FF"; // Swing mặc định

            if (selectedMode != null) {
              sendMode = (String) selectedMode.getTag(); // Lấy giá trị từ selectedMode
            }
            if (selectedFan != null) {
              sendFan = (String) selectedFan.getTag(); // Lấy giá trị từ selectedFan
            }
            if (selectedSwing != null) {
              sendSwing = (String) selectedSwing.getTag(); // Lấy giá trị từ selectedSwing
            }

            // The command is stored first and sent second, so sendPendingCommand acts on these
            // three codes.
            ac.setPendingCommand(sendMode, sendFan, sendSwing);
            ac.sendPendingCommand();
          }
        });
  }

  @Override
  public void onSettingsLoaded(ExpiringBase setting) {
    // The loaded setting must be an AirconState or this cast throws.
    AirconState info = (AirconState) setting;

    // Every button and section that the flags below may hide is first made visible again, so a
    // hide from an earlier load does not carry over into this one.
    requireView().findViewById(ViewIds.fanButton07).setVisibility(View.VISIBLE);
    requireView().findViewById(ViewIds.fanButton05).setVisibility(View.VISIBLE);
    requireView().findViewById(ViewIds.swingButton08).setVisibility(View.VISIBLE);
    requireView().findViewById(ViewIds.swingButton07).setVisibility(View.VISIBLE);
    requireView().findViewById(ViewIds.swingButton0A).setVisibility(View.VISIBLE);
    requireView().findViewById(ViewIds.swingButton0F).setVisibility(View.VISIBLE);

    requireView().findViewById(ViewIds.modeScroll).setVisibility(View.VISIBLE);
    requireView().findViewById(ViewIds.modeButton31).setVisibility(View.VISIBLE);

    requireView().findViewById(ViewIds.modeSection).setVisibility(View.VISIBLE);
    requireView().findViewById(ViewIds.fanSection).setVisibility(View.VISIBLE);

    requireView().findViewById(ViewIds.swingSection).setVisibility(View.VISIBLE);

    String mode;
    String fan;
    String swing;

    // The saved codes come from the activity, which must implement ControlHost. They must be
    // non-null, because equals is called on them below, and info.location must be non-null for the
    // same reason.
    mode = ((ControlHost) getActivity()).getSavedModeCode();
    fan = ((ControlHost) getActivity()).getSavedFanCode();
    swing = ((ControlHost) getActivity()).getSavedSwingCode();

    // With flagCodeA "02" and location "43" or "41", fan button 05 becomes INVISIBLE, so it still
    // takes its space in the row, and a saved fan code 05 is changed to 00. With "00", the whole
    // fan section is removed.
    if ("02".equals(info.flagCodeA)) {
      if (info.location.equals("43") || info.location.equals("41")) {
        requireView().findViewById(ViewIds.fanButton05).setVisibility(View.INVISIBLE);
        if (fan.equals("05")) fan = "00";
      }
    } else if ("00".equals(info.flagCodeA)) {
      requireView().findViewById(ViewIds.fanSection).setVisibility(View.GONE);
    }

    // With flagCodeB "02", swing buttons 08, 07 and 0A are removed, and a saved swing code naming
    // one of them becomes 01; for example, a saved 0A is selected as 01. With "00", the swing
    // section is removed.
    if ("02".equals(info.flagCodeB)) {
      requireView().findViewById(ViewIds.swingButton08).setVisibility(View.GONE);
      requireView().findViewById(ViewIds.swingButton07).setVisibility(View.GONE);
      requireView().findViewById(ViewIds.swingButton0A).setVisibility(View.GONE);

      if (swing.equals("07") || swing.equals("0A") || swing.equals("08")) {
        swing = "01";
      }
    } else if ("00".equals(info.flagCodeB)) {
      requireView().findViewById(ViewIds.swingSection).setVisibility(View.GONE);
    }

    // With operationCode "02", mode button 31 is removed and a saved mode 31 becomes 41. With
    // "00", the mode section is removed.
    if ("02".equals(info.operationCode)) {
      if (mode.equals("31")) mode = "41";
      requireView().findViewById(ViewIds.modeButton31).setVisibility(View.GONE);
    } else if ("00".equals(info.operationCode)) {
      requireView().findViewById(ViewIds.modeSection).setVisibility(View.GONE);
    }

    // Location "44" removes the mode section whatever operationCode says.
    if (info.location.equals("44")) {
      requireView().findViewById(ViewIds.modeSection).setVisibility(View.GONE);
    }

    // A retryCount of 1, 2 or 3 removes the mode and fan sections and leaves only swing buttons
    // 02, 03 and 01. A saved swing of 0F is not remapped here, but selectSwing falls back to 01
    // because that button is no longer visible.
    if (info.retryCount == 1 || info.retryCount == 2 || info.retryCount == 3) {
      requireView().findViewById(ViewIds.modeSection).setVisibility(View.GONE);
      requireView().findViewById(ViewIds.fanSection).setVisibility(View.GONE);

      requireView().findViewById(ViewIds.swingButton0A).setVisibility(View.GONE);
      requireView().findViewById(ViewIds.swingButton08).setVisibility(View.GONE);
      requireView().findViewById(ViewIds.swingButton07).setVisibility(View.GONE);
      requireView().findViewById(ViewIds.swingButton0F).setVisibility(View.GONE);
    }

    // Selection runs last, after all visibility changes, because each select method checks the
    // button's visibility. getVisibility reads only the button's own flag, so a button inside a
    // GONE section still counts as visible and can be selected.
    selectMode(mode);
    selectFan(fan);
    selectSwing(swing);
  }

  /**
   * Each get method returns the selected button's tag. With no selection it returns FF for swing
   * and fan, or 41 for mode, the same defaults the send button uses.
   */
  protected String getSwingValue() {
    if (selectedSwing == null) {
      return "FF";
    }
    return (String) selectedSwing.getTag();
  }

  protected String getFanValue() {
    if (selectedFan == null) {
      return "FF";
    }
    return (String) selectedFan.getTag();
  }

  protected String getModeValue() {
    if (selectedMode == null) {
      return "41"; // Default value
    }
    return (String) selectedMode.getTag();
  }

  protected void selectSwing(String key) {
    View optionToSelect;
    // A key is used only if it is non-empty, present in swingOptions, has a nonzero id and its
    // button is VISIBLE. Anything else, including null, an unknown code or an INVISIBLE or GONE
    // button, selects swing 01 instead.
    if (!TextUtils.isEmpty(key)
        && swingOptions.get(key) != null
        && ((OptionEntry) swingOptions.get(key)).resId != 0
        && requireView().findViewById(((OptionEntry) swingOptions.get(key)).resId).getVisibility()
            == View.VISIBLE) {
      optionToSelect = requireView().findViewById(((OptionEntry) swingOptions.get(key)).resId);
    } else {
      optionToSelect = requireView().findViewById(ViewIds.swingButton01);
    }
    // callOnClick runs the row's listener, so a programmatic selection takes the same path as a
    // tap: host notification, highlight change and scrolling.
    optionToSelect.callOnClick();
  }

  protected void selectFan(String key) {
    View optionToSelect;
    if (!TextUtils.isEmpty(key)
        && fanOptions.get(key) != null
        && ((OptionEntry) fanOptions.get(key)).resId != 0
        && requireView().findViewById(((OptionEntry) fanOptions.get(key)).resId).getVisibility()
            == View.VISIBLE) {
      optionToSelect = requireView().findViewById(((OptionEntry) fanOptions.get(key)).resId);
    } else {
      // The fan row uses the same checks as selectSwing, with fan 00 as the fallback.
      optionToSelect = requireView().findViewById(ViewIds.fanButton00);
    }
    optionToSelect.callOnClick();
  }

  protected void selectMode(String key) {
    View optionToSelect;
    if (!TextUtils.isEmpty(key)
        && modeOptions.get(key) != null
        && ((OptionEntry) modeOptions.get(key)).resId != 0
        && requireView().findViewById(((OptionEntry) modeOptions.get(key)).resId).getVisibility()
            == View.VISIBLE) {
      optionToSelect = requireView().findViewById(((OptionEntry) modeOptions.get(key)).resId);
    } else {
      // The mode row falls back to mode 41.
      optionToSelect = requireView().findViewById(ViewIds.modeButton41);
    }
    optionToSelect.callOnClick();
  }

  /**
   * Notifies the host on every click, even on the button that is already selected. It then moves
   * the highlight from the previous swing button to the clicked one and centres the clicked button
   * in the swing scroll row.
   */
  private class SwingClickListener implements View.OnClickListener {
    private String value;

    SwingClickListener(String value) {
      this.value = value;
    }

    @Override
    public void onClick(View v) {
      host.onUserAction();
      View prev = selectedSwing;
      // Clicking the selected button again leaves the selection as it is, but it still notifies
      // the host and scrolls.
      if (prev != v) {
        if (prev != null) {
          prev.setSelected(false);
        }
        v.setSelected(true);
        selectedSwing = v;
      }

      HorizontalScrollView scrollView =
          (HorizontalScrollView) requireView().findViewById(ViewIds.swingScroll); // scroll cho Swing
      scrollToView(scrollView, v);
    }
  }

  /**
   * Works like the swing listener, for the fan row and selectedFan.
   */
  private class FanClickListener implements View.OnClickListener {
    private String value;

    FanClickListener(String value) {
      this.value = value;
    }

    @Override
    public void onClick(View v) {
      View prev = selectedFan;
      host.onUserAction();
      if (prev != v) {
        if (prev != null) {
          prev.setSelected(false);
        }
        v.setSelected(true);
        selectedFan = v;
      }

      HorizontalScrollView scrollView =
          (HorizontalScrollView) requireView().findViewById(ViewIds.fanScroll); // scroll cho Fan
      scrollToView(scrollView, v);
    }
  }

  /**
   * Works like the swing listener, for the mode row and selectedMode.
   */
  private class ModeClickListener implements View.OnClickListener {
    private String value;

    ModeClickListener(String value) {
      this.value = value;
    }

    @Override
    public void onClick(View v) {
      View prev = selectedMode;
      host.onUserAction();
      if (prev != v) {
        if (prev != null) {
          prev.setSelected(false);
        }
        v.setSelected(true);
        selectedMode = v;
      }

      HorizontalScrollView scrollView =
          (HorizontalScrollView) requireView().findViewById(ViewIds.modeScroll); // scroll cho Mode
      scrollToView(scrollView, v);
    }
  }

  // Hàm này để auto scroll
  private void scrollToView(HorizontalScrollView scroll, View view) {
    // scrollTo is the content x at which the item's left edge must sit for the item to be centred,
    // and deltaX is how far the item's left edge is from that point. For example, with scrollX
    // 100, a viewport 400 wide and an 80-wide item at left 500: scrollTo = 100 + 200 - 40 = 260
    // and deltaX = 240. The new scrollX is 340, so the item spans 160 to 240 in the viewport,
    // centred on 200. getLeft is measured from the item's parent, so the centring holds when that
    // parent starts at the scroll content's origin.
    int itemWidth = view.getWidth();
    int scrollViewWidth = scroll.getWidth();

    // Vị trí cuộn hiện tại
    int scrollX = scroll.getScrollX();

    // Vị trí mục tiêu (để item nằm giữa)
    int scrollTo = scrollX + (scrollViewWidth / 2) - (itemWidth / 2);

    // Khoảng cách từ vị trí hiện tại đến mục tiêu
    int deltaX = view.getLeft() - scrollTo;

    // Cuộn đến vị trí mục tiêu
    scroll.smoothScrollBy(deltaX, 0);
  }

  /**
   * Pairs a code with its button id. The select methods treat an id of 0 as having no button.
   */
  private class OptionEntry {
    final String key;
    final int resId;

    OptionEntry(String key, int resId) {
      this.key = key;
      this.resId = resId;
    }
  }

  /**
   * Creates the fragment and stores deviceId in its arguments under the key "resId". The framework
   * keeps arguments set this way when the fragment is recreated.
   */
  public static AirConSettingFragment newInstance(int deviceId) {
    AirConSettingFragment fra = new AirConSettingFragment();

    Bundle b = new Bundle();
    b.putInt("resId", deviceId);
    fra.setArguments(b);
    return fra;
  }

  /**
   * Assigned in onViewReady and called by every option click listener.
   */
  private UserActionCallback host;
  private boolean initialized = false;
}
