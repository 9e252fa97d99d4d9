/*
 * Collects the user's naming and room details for one appliance before pairing, then passes the
 * updated appliance to the pairing confirmation screen. onCreate fills the form either from the
 * launching intent or from a saved-state bundle. Three choice buttons open managed dialogs:
 * onCreateDialog builds each dialog once, and onPrepareDialog refills its list every time it is
 * shown. Tapping a row writes the choice back into its button, and submit later reads those
 * buttons and text fields. onSaveInstanceState and onRestoreInstanceState carry the same values
 * across recreation under shared string keys.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.sytalin.SettingApi;

import jp.co.welrirel.hms.smartlink.AppModel;

import smartlink.appliance.Appliance;
import smartlink.appliance.InputValidator;
import core.LayoutIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ModelCatalog;
import smartlink.appliance.ScreenNavigator;
import core.StringIds;
import smartlink.appliance.StringIds2;
import core.ViewIds;

public class PairingInputActivity extends ApplianceBaseActivity
{
  /**
   * The appliance being edited. It comes from the intent on first launch and from the bundle after
   * recreation, and submit writes the form values into it before passing it on.
   */
  private Appliance appliance;

  private ModelCatalog modelMatcher;

  /**
   * A value of -1 means no room size has been chosen. The room-size dialog replaces it with an
   * entry of roomSizes, and it is saved as a double and read back with -1 as the default.
   */
  private double roomSize = -1;

  private Handler handler = null;

  /**
   * Fills the caller's intent with this screen's action and the appliance extra that onCreate
   * reads under the "appliance" key, and returns the same intent so the caller can start it.
   */
  public static Intent createIntent(Intent intent, Appliance appliance)
  {
    intent.setAction("jp.co.welrirel.hms.smartlink.PAIRING_INPUT");
    intent.putExtra("appliance", appliance);
    return intent;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Stops setup when the base activity has redirected; onCreateDialog and onPrepareDialog check
    // the same flag before touching any views.
    if (isRedirected()) {
      return;
    }
    else {
      handler = new Handler();
    }

    String prefectureName = null;
    // Prefills the postal-code field from the stored user info. A value saved in the bundle
    // replaces it further down.
    SettingApi.UserInfo userInfo = AppModel.getInstance().getUserInfo();
    if (userInfo != null && userInfo.getZipCode() != null) {
      prefectureName = String.valueOf(userInfo.getZipCode());
    }

    // These placeholder labels also mark a field as unset: submit compares the button texts
    // against these exact strings to reject missing choices, and setPlaceText picks the text color
    // from the same comparison.
    String place = getString(StringIds2.placeNotSet);
    String roomSizeName = getString(StringIds2.roomSizeNotSet);
    String roomStructureName = getString(StringIds2.roomStructureNotSet);

    String name = "";
    this.setContentView(LayoutIds2.contentView);
    String yomi = "";
    // On first launch the name and reading come from the appliance's unit and firmware fields.
    // After recreation every value comes from the bundle written by onSaveInstanceState, and a
    // missing string falls back to "" or to the placeholder.
    if (savedInstanceState == null) {
      appliance = (Appliance)getIntent().getParcelableExtra("appliance");

      name = appliance.unit;
      yomi = appliance.firmware;
    }
    else {
      appliance = (Appliance)savedInstanceState.getParcelable("appliance");

      name = savedInstanceState.getString("NAME");
      if (name == null) {
        name = "";
      }

      yomi = savedInstanceState.getString("YOMI");
      if (yomi == null) {
        yomi = "";
      }

      String key = savedInstanceState.getString("ZIP_CODE");
      if (key != null) {
        prefectureName = key;
      }

      key = savedInstanceState.getString("PLACE");
      if (key != null) {
        place = key;
      }

      // The room size is stored as a number, so its label is rebuilt here. The room structure is
      // stored as a key and turned back into a label in the same way.
      roomSize = savedInstanceState.getDouble("ROOM_SIZE", -1);
      roomSizeName = getRoomSizeName(roomSize);

      key = savedInstanceState.getString("ROOM_STRUCTURE");
      roomStructureName = getRoomStructureName(key);
    }
    // Refreshed on both paths from the app model, looked up by the appliance's key.
    appliance.succeededData = AppModel.getInstance().findDeviceInfo(appliance.getKey());

    String nameLabel;
    String yomiLabel;
    // Air conditioners get their own title and label wording; every other appliance type shares
    // the generic wording.
    if (appliance.applianceType.equals("AIR_CON")) {
      ((TextView) this.findViewById(ViewIds.titleLabel)).setText(StringIds2.airConTitle);
      nameLabel = this.getString(StringIds2.airConName);
      yomiLabel = this.getString(StringIds2.airConYomi);
    }
    else {
      ((TextView) this.findViewById(ViewIds.titleLabel)).setText(StringIds2.applianceTitle);
      nameLabel = this.getString(StringIds2.applianceName);
      yomiLabel = this.getString(StringIds2.applianceYomi);
    }

    TextView descriptionLabel = (TextView) this.findViewById(ViewIds.descriptionLabel);
    // The same label feeds the description and the name hint, so both match the appliance type.
    descriptionLabel.setText(this.getString(StringIds2.nameLabelFormat, nameLabel));

    EditText nameText = (EditText) findViewById(ViewIds.nameInput);
    if (nameText != null) {
      nameText.setText(name);
      nameText.setHint(this.getString(StringIds2.nameHintFormat, nameLabel));
    }

    EditText yomiText = (EditText) findViewById(ViewIds.yomiInput);
    if (yomiText != null) {
      yomiText.setText(yomi);
      yomiText.setHint(this.getString(StringIds2.yomiHintFormat, yomiLabel));
    }

    // Each of the three choosers opens a managed dialog by id: 0 for place, 1 for room size, 2 for
    // room structure. These ids must match the switch cases in onCreateDialog and onPrepareDialog.
    Button placeButton = (Button) findViewById(ViewIds.placeButton);
    if (placeButton != null) {
      this.setPlaceText(place);
      placeButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View arg0)
        {
          showDialog(0);
        }
      });
    }

    EditText zipCodeInput = (EditText) findViewById(ViewIds.zipCodeInput);
    if (zipCodeInput != null) {
      zipCodeInput.setText(prefectureName);
    }

    Button roomSizeButton = (Button) findViewById(ViewIds.roomSizeButton);
    roomSizeButton.setText(roomSizeName);
    roomSizeButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0)
      {
        showDialog(1);
      }
    });

    Button roomStructureButton = (Button) findViewById(ViewIds.roomStructureButton);
    roomStructureButton.setText(roomStructureName);
    roomStructureButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0)
      {
        showDialog(2);
      }
    });

    // Used only by submit, to decide whether an air conditioner's model code is replaced.
    modelMatcher = new ModelCatalog();

    Button confirmButton = (Button)findViewById(ViewIds.confirmButton);
    Button cancelButton = (Button)findViewById(ViewIds.cancelButton);

    // The dismissing flag is set before acting, so a second tap on confirm or cancel is ignored
    // while the first tap is still being handled.
    confirmButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v)
      {
        if (!isDismissing()) {
          setDismissing(true);
          PairingInputActivity.this.submit();
        }
      }
    });
    cancelButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v)
      {
        if (!isDismissing()) {
          setDismissing(true);
          PairingInputActivity.this.finish();
        }
      }
    });

    // 起動時にソフトキーボードを表示しない
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  /**
   * A null place is ignored, so a missing "PLACE" entry during restore leaves the current text as
   * it is. The unset color is used only while the text equals the placeholder.
   */
  private void setPlaceText(CharSequence place)
  {
    if (place == null) {
      return;
    }
    Button placeButton = (Button)findViewById(ViewIds.placeButton);
    placeButton.setText(place);

    if (this.getString(StringIds2.placeNotSet).equals(place.toString())) {
      placeButton.setTextColor(getResources().getColor(StringIds.placeUnsetColor));
    }
    else {
      placeButton.setTextColor(getResources().getColor(StringIds.placeSetColor));
    }
  }

  /**
   * The dialog is built with an empty list, which onPrepareDialog case 2 fills. A selection only
   * changes the button text; onSaveInstanceState and submit later derive the key from that text
   * through getRoomStructureKey.
   */
  private AlertDialog createRoomStructureDialog()
  {
    final AlertDialog dialog =new Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
    dialog.setCanceledOnTouchOutside(false);
    LinearLayout roomStructureDialog = (LinearLayout)getLayoutInflater().inflate(
        LayoutIds2.roomStructureDialog, null);
    dialog.setView(roomStructureDialog);
    Button closeButton = (Button)roomStructureDialog.findViewById(ViewIds.closeButton);
    closeButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0)
      {
        dialog.dismiss();
      }
    });
    final ListView listView = (ListView)roomStructureDialog.findViewById(ViewIds.listView);
    listView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3)
      {
        Button roomStructureButton = (Button)findViewById(ViewIds.roomStructureButton);
        roomStructureButton.setText(((TextView)view).getText());
        dialog.dismiss();
      }
    });
    return dialog;
  }

  /**
   * The tapped row's index selects the value from roomSizes, so the rows must be added in the same
   * order as that array. For example, tapping the third row stores roomSizes[2] and copies that
   * row's label onto the button.
   */
  private AlertDialog createRoomSizeDialog()
  {
    final AlertDialog dialog = new Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
    dialog.setCanceledOnTouchOutside(false);
    LinearLayout roomSizeDialog = (LinearLayout)getLayoutInflater().inflate(
        LayoutIds2.roomSizeDialog, null);
    dialog.setView(roomSizeDialog);
    Button closeButton = (Button)roomSizeDialog.findViewById(ViewIds.closeButton);
    closeButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View arg0)
      {
        dialog.dismiss();
      }
    });
    final ListView listView = (ListView)roomSizeDialog.findViewById(ViewIds.listView);
    listView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3)
      {
        roomSize = ApplianceBaseActivity.roomSizes[index];
        Button roomSizeButton = (Button)findViewById(ViewIds.roomSizeButton);
        roomSizeButton.setText(((TextView)view).getText());
        dialog.dismiss();
      }
    });
    return dialog;
  }

  /**
   * Dialogs created here are kept and reused per id; their lists are filled in onPrepareDialog
   * just before each showing. The place dialog is built inline, and a picked row goes through
   * setPlaceText so the button color also updates. Any other id is passed to the superclass.
   */
  @SuppressWarnings("deprecation")
  @Override
  public Dialog onCreateDialog(int id, Bundle args)
  {
    if (isRedirected()) {
      return null;
    }

    switch (id) {
      case 0:
        {
          final AlertDialog dialog = new Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
          dialog.setCanceledOnTouchOutside(false);
          LinearLayout placeDialog = (LinearLayout)getLayoutInflater().inflate(
              LayoutIds2.placeDialog, null);
          dialog.setView(placeDialog);
          Button closeButton = (Button)placeDialog.findViewById(ViewIds.closeButton);
          closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
              dialog.dismiss();
            }
          });
          final ListView listView = (ListView)placeDialog.findViewById(ViewIds.listView);
          listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3)
            {
              CharSequence place = ((TextView)view).getText();
              PairingInputActivity.this.setPlaceText(place);
              dialog.dismiss();
            }
          });
          return dialog;
        }
      case 1:
        {
          return createRoomSizeDialog();
        }
      case 2:
        {
          return createRoomStructureDialog();
        }
      default:
        return super.onCreateDialog(id, args);
    }
  }

  /**
   * Builds a fresh adapter on every showing and attaches it to the dialog's list. Place rows come
   * from roomNames and structure rows from a string-array resource; any other id is left to the
   * superclass.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
  {
    if (isRedirected()) {
      return;
    }
    ArrayAdapter<CharSequence> adapter;
    switch (id) {
      case 0:
        adapter = new ArrayAdapter<CharSequence>(this, LayoutIds2.listItem);
        for (CharSequence charSequence : roomNames) {
          adapter.add(charSequence);
        }
        break;

      case 1:
        adapter = new ArrayAdapter<CharSequence>(this, LayoutIds2.listItem);
        String roomSizeUnit = this.getResources().getString(StringIds2.roomSizeUnit);
        String roomSizeLastUnit = this.getResources().getString(StringIds2.roomSizeLastUnit);
        // Every size except the last is shown with the normal unit, and the last one with the
        // last-unit string. The int cast drops any fraction, so 7.5 would show as 7. For sizes
        // {6.0, 8.0, 10.0} the rows are "6"+unit, "8"+unit and "10"+lastUnit.
        for (int i = 0; i < ApplianceBaseActivity.roomSizes.length - 1; i++) {
          adapter.add((int)ApplianceBaseActivity.roomSizes[i] + roomSizeUnit);
        }
        double[] sizes = ApplianceBaseActivity.roomSizes;
        adapter.add((int)sizes[sizes.length - 1] + roomSizeLastUnit);
        break;

      case 2:
        adapter = new ArrayAdapter<CharSequence>(this, LayoutIds2.listItem);
        String[] roomStructure =
            this.getResources().getStringArray(LayoutIds.roomStructures);
        for (String structure : roomStructure) {
          adapter.add(structure);
        }
        break;

      default:
        super.onPrepareDialog(id, dialog, args);
        return;
    }
    final ListView listView = (ListView)dialog.findViewById(ViewIds.listView);
    listView.setAdapter(adapter);
  }

  /**
   * Writes the keys that both onCreate and onRestoreInstanceState read back. The appliance is
   * saved too, so the recreated screen edits the same object state.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onSaveInstanceState <<");
    }
    super.onSaveInstanceState(outState);

    EditText nameInput = (EditText) findViewById(ViewIds.nameInput);
    if (nameInput != null) {
      String name = nameInput.getText().toString();
      if (name == null) {
        name = "";
      }
      outState.putString("NAME", name);
    }

    EditText yomiInput = (EditText) findViewById(ViewIds.yomiInput);
    if (yomiInput != null) {
      String yomi = yomiInput.getText().toString();
      if (yomi == null) {
        yomi = "";
      }
      outState.putString("YOMI", yomi);
    }

    EditText zipCodeInput = (EditText) findViewById(ViewIds.zipCodeInput);
    if (zipCodeInput != null) {
      String zipCode = zipCodeInput.getText().toString();
      if (zipCode == null) {
        zipCode = "";
      }
      outState.putString("ZIP_CODE", zipCode);
    }

    Button placeButton = (Button) findViewById(ViewIds.placeButton);
    if (placeButton != null) {
      String place = placeButton.getText().toString();
      if (place == null) {
        place = "";
      }
      outState.putString("PLACE", place);
    }

    // Saved as the raw number, which may be -1 when nothing was chosen; the label is rebuilt from
    // it on restore.
    outState.putDouble("ROOM_SIZE", roomSize);

    // The structure is stored as a key rather than its displayed label, and getRoomStructureName
    // turns it back into a label.
    String roomStructureName = getRoomStructureKey(
        ((Button) findViewById(ViewIds.roomStructureButton)).getText().toString());
    outState.putString("ROOM_STRUCTURE", roomStructureName);

    outState.putParcelable("appliance", appliance);

  }

  /**
   * Runs after onCreate on recreation and applies the same bundle values to the views again,
   * repeating the restore branch of onCreate.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if (Logger.debugEnabled) {
      Logger.debug(getClass(), ">> onRestoreInstanceState <<");
    }
    super.onRestoreInstanceState(savedInstanceState);

    appliance = (Appliance)savedInstanceState.getParcelable("appliance");

    EditText nameInput = (EditText) findViewById(ViewIds.nameInput);
    if (nameInput != null) {
      nameInput.setText(savedInstanceState.getString("NAME"));
    }

    EditText yomiInput = (EditText) findViewById(ViewIds.yomiInput);
    if (yomiInput != null) {
      yomiInput.setText(savedInstanceState.getString("YOMI"));
    }

    EditText zipCodeInput = (EditText) findViewById(ViewIds.zipCodeInput);
    if (zipCodeInput != null) {
      zipCodeInput.setText(savedInstanceState.getString("ZIP_CODE"));
    }

    Button placeButton = (Button) findViewById(ViewIds.placeButton);
    if (placeButton != null) {
      setPlaceText(savedInstanceState.getString("PLACE"));
    }

    // The default of -1 keeps the room size unset when the key is absent.
    roomSize = savedInstanceState.getDouble("ROOM_SIZE", -1);
    Button roomSizeButton = (Button) findViewById(ViewIds.roomSizeButton);
    String roomSizeName = getRoomSizeName(roomSize);
    roomSizeButton.setText(roomSizeName);

    Button roomStructureButton = (Button) findViewById(ViewIds.roomStructureButton);
    String key = savedInstanceState.getString("ROOM_STRUCTURE");
    String roomStructureName = getRoomStructureName(key);
    roomStructureButton.setText(roomStructureName);
  }

  /**
   * Checks the fields in a fixed order and stops at the first failure, showing and logging its
   * message and returning false. Only when every check passes does it copy the values into the
   * appliance, open the confirmation screen and return true.
   */
  protected boolean submit()
  {
    String name = ((EditText)PairingInputActivity.this.findViewById(ViewIds.nameInput)).getText().toString();
    // A name is required and must not contain restricted characters.
    if (name.length() == 0) {
      String errorMessage = getString(StringIds2.nameRequiredFormat, getString(StringIds2.nameLabel));
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }
    else if (InputValidator.containsRestrictedChars(name)) {
      String errorMessage = getString(StringIds2.restrictedCharsError);
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }

    String yomi = ((EditText)PairingInputActivity.this.findViewById(ViewIds.yomiInput)).getText().toString();
    // The reading is optional: an empty reading passes, and a non-empty one must have no
    // restricted characters and consist of hiragana only.
    if (InputValidator.containsRestrictedChars(yomi)) {
      String errorMessage = getString(StringIds2.restrictedCharsError);
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }
    else if (!TextUtils.isEmpty(yomi) && !InputValidator.isHiragana(yomi)) {
      String errorMessage = getString(StringIds2.hiraganaError);
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }

    String zipCode =
        ((EditText)PairingInputActivity.this.findViewById(ViewIds.zipCodeInput)).getText().toString();
    // Only the length is checked. For example, "1234567" and "123-456" both pass, while "123-4567"
    // has 8 characters and fails.
    if (zipCode.length() != 7) {
      String errorMessage = getString(StringIds2.zipCodeError);
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }

    // Place, room size and room structure are each rejected when empty or still showing their
    // placeholder label.
    String place = ((Button)PairingInputActivity.this.findViewById(ViewIds.placeButton)).getText().toString();
    if (place == null
        || place.length() == 0
        || place.equals(getString(StringIds2.placeNotSet)) ) {
      String errorMessage = getString(StringIds2.placeRequired);
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }

    String roomSizeName =
        ((Button)PairingInputActivity.this.findViewById(ViewIds.roomSizeButton)).getText().toString();
    if (roomSizeName == null
        || roomSizeName.length() == 0
        || roomSizeName.equals(getString(StringIds2.roomSizeNotSet)) ) {
      String errorMessage = getString(StringIds2.roomSizeRequired);
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }

    String roomStructureName =
        ((Button)PairingInputActivity.this.findViewById(ViewIds.roomStructureButton)).getText().toString();
    if (roomStructureName == null
        || roomStructureName.length() == 0
        || roomStructureName.equals(getString(StringIds2.roomStructureNotSet)) ) {
      String errorMessage = getString(StringIds2.roomStructureRequired);
      showMessage(errorMessage);
      if (Logger.errorEnabled) {
        Logger.error(getClass(), errorMessage);
      }
      return false;
    }

    // The name goes to unit, the reading to firmware, the place to version, the postal code to
    // extraInfo, the room size to sortKey and the structure key to location. displayName is always
    // set to the fixed string "tatami".
    appliance.unit = name;
    appliance.firmware = yomi;
    appliance.version = place;
    appliance.extraInfo = zipCode;
    appliance.sortKey = roomSize;
    appliance.displayName = "tatami";
    appliance.location = getRoomStructureKey(roomStructureName);

    // 条件に該当するエアコンはモデルコードを"1"にする
    if(appliance.applianceType.equals("AIR_CON") && modelMatcher.matchRule(appliance.modelCode) != -1) {
      appliance.modelCode="1";
    }

    // Hands the updated appliance to the pairing confirmation screen.
    ScreenNavigator.getInstance().openPairingConfirm(getSelf(), appliance, false, 0);
    return true;
  }

  /**
   * The place choices, listed in the place dialog in this order. The chosen text becomes
   * appliance.version in submit.
   */
  public static final String[] roomNames = new String[] {
    "リビング",
    "ワンルーム",
    "キッチン",
    "ダイニング",
    "洗面所",
    "寝室",
    "書斎",
    "納戸",
    "玄関",
    "家事室",
    "ベランダ",
    "子供部屋１",
    "子供部屋２",
    "子供部屋３",
    "和室１",
    "和室２",
    "和室３",
    "洋室１",
    "洋室２",
    "洋室３",
  };
}
