/*
 * Shows the terminals registered to the current appliance, lets the user tick some of them and
 * unpairs the ticked ones through server APIs one request at a time. onCreate either restores
 * state from the Bundle or requests the terminal list, and onComplete dispatches every API result
 * by its key string. The unpair button copies the ticked rows into checkedTerminals, the confirm
 * dialog's OK button sends the first delete, and each success advances countDone and sends the
 * next. Once all are done and no terminal remains, the appliance's cooperation is looked up and
 * deleted before the completion dialog appears. API callbacks post their UI work through handler,
 * and the selection state is written to and read back from the Bundle.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.sytalin.HttpApiClient;
import app.sytalin.SettingApi;
import app.sytalin.PushSettings;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.GeofenceManager;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import smartlink.appliance.StyleIds2;
import common.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onComplete and onError3 are the callbacks handed to the API calls below; each does its UI work
 * inside a Runnable posted to handler.
 */
public class UnpairingActivity extends BaseActivity implements HttpApiClient.ResponseCallback, SmartLinkClient.ApiCallback {
	/**
	 * Dialog id for showDialog; onCreateDialog builds that dialog and onPrepareDialog refills its
	 * message each time it is shown.
	 */
	private static final int DIALOG_UNREGISTER_CONFIRM = 0;

	// UnpairingActivity自身のインスタンス
	private UnpairingActivity activity;
	// UIスレッドに戻すためのHandler
	private Handler handler = null;
	// 家電連携一覧のJSONデータを格納する変数
	private JSONObject cooperationsJson;
	// GETしたPushSettings(端末登録情報)のリストを格納する変数
	private ArrayList terminals = null;
	// ペアリング解除枠で選択されたPushSettings(端末登録情報)のリストを格納する変数
	private ArrayList checkedTerminals = null;
	// 選択された端末の台数
	private int checkedCount = 0;
	// ペアリング解除が完了した台数
	private int countDone = 0;
	// ペアリング対象機器の情報
	private Appliance appliance;

	/**
	 * Used both as the Intent extra key and as the Bundle key for the appliance.
	 */
	private static final String EXTRA_APPLIANCE = "appliance";

	// ペアリング解除画面表示用のIntentを作成する
	public static Intent createDeleteIntent(Intent base, Appliance appliance) {
		// Mutates and returns the caller's Intent rather than a copy; the appliance travels as a
		// Parcelable extra that onCreate reads back.
		base.setAction("jp.co.welrirel.hms.smartlink.DELETE_PAIR");
		base.putExtra(EXTRA_APPLIANCE, appliance);

		return base;
	}

	/**
	 * チェックした端末があれば解除確認ダイアログを表示する
	 * 1台もチェックされていなければメッセージを表示する
	 */
	private void confirmDelete() {
		// checkedCount has just been set by the unpair button handler from
		// checkedTerminals.size().
		if (checkedCount > 0) {
			showDialog(DIALOG_UNREGISTER_CONFIRM);

		} else {
			String message = getString(StringIds2.no_terminal_selected);
			if(Logger.errorEnabled){Logger.error(this.getClass(), message);}
			showMessage(message);
		}
	}

	// チェック状態の読み取り
	private int readCheckedStates(ArrayList terminals, boolean[] checked) {
		// A null list means nothing has been fetched yet; checked is left as it is and 0 is
		// returned.
		if (terminals == null) {
			return 0;
		}
		int count = terminals.size();
		final int listViewId = ViewIds.terminal_list;
		// Row i of terminal_list stands for terminals.get(i), and checked is written at the same
		// index, so it needs at least as many slots as there are terminals.
		LinearLayout listView = (LinearLayout)findViewById(listViewId);
		if (listView != null) {
			LinearLayout row;
			for (int i = 0; i < count; i++) {
				// 各行からチェックボックスを取得して、チェック状態を読み取る
				row = (LinearLayout)listView.getChildAt(i);
				if (row != null && row.getChildAt(0) instanceof CheckBox) {
					// Rows without a CheckBox as first child keep whatever value checked already
					// held, false for a new array.
					checked[i] = ((CheckBox)row.getChildAt(0)).isChecked();
				}
			}
		}
		// Returns the size of the terminal list, not the number of rows actually read.
		return count;
	}
	
	// 端末情報取得API呼び出し
	private void fetchCooperations() {
		// Uses the current device from AppModel, not the appliance field taken from the Intent.
		AppModel model = AppModel.getInstance();
		Appliance appliance = model.getCurrentDevice();
		showProgress(getString(StringIds2.progress_loading));
		// The reply is handled by the setting/terminal_GET branch of onComplete or by onError3,
		// each of which dismisses this progress dialog.
		model.getSpecRepository().getTerminal(
				appliance.token
				, model.getAppInfo()
				, "house"
				, this);
	}
	
	// 家電連携一覧から対象の家電を含む連携を検索する
	// (見つからなければ0を返す)
	private int findCooperationId(int applianceId){
		try {
			// cooperationsJson is set by the cooperations_get branch just before this runs; a
			// missing key or a wrong JSON type lands in the catch and yields 0.
			JSONArray cooperations = (JSONArray)cooperationsJson.get("cooperations");
			int cooperationId = 0;
			if (cooperations.length() == 0) {
				return cooperationId;
			}
			// 家電連携一覧から対象のIDを含む連携があるかチェックして、あればcooperationIdを返す
			for (int i = 0; i < cooperations.length(); i++) {
				JSONObject cooperation = (JSONObject)cooperations.get(i);
				JSONArray appliances = (JSONArray)cooperation.get("appliances");
				// 2台以上の家電を含む連携のみ対象とする
				if (appliances.length() >= 2) {
					for (int j = 0; j < appliances.length(); j++) {
						if (applianceId == (Integer)appliances.get(j)) {
							return cooperation.getInt("cooperation_id");
						}
					}
				}
			}
			// 0 is the "not found" value, which the caller tests for to skip the delete.
			return cooperationId;
		} catch (JSONException e) {
			return 0;
		}
	}

	// 致命的なエラーの発生
	private void showFatalError() {
		// The dismissal callback opens the mode-2 appliance list but does not finish this
		// activity.
		if(Logger.errorEnabled){Logger.error(this.getClass(), "Fatal Error!!");}
		String message = getString(StringIds2.error_general);
		if(Logger.errorEnabled){Logger.error(getClass(), getString(StringIds2.error_general));}
		showMessage(message, new MessageCallback(){
			@Override
			public void onDismissed(int which){
				// 家電一覧画面への遷移
				ScreenNavigator.getInstance().openApplianceListMode2(getSelf());
			}
		});
	}

	// チェック状態の復帰
	private void restoreCheckedStates(ArrayList terminals, boolean[] checked) {
		if (terminals == null) {
			return;
		}
		// Mirror of readCheckedStates: pushes the saved flags back into the same row positions.
		int count = terminals.size();
		final int listViewId = ViewIds.terminal_list;
		LinearLayout listView = (LinearLayout)findViewById(listViewId);
		if (listView != null) {
			LinearLayout row;
			for (int i = 0; i < count; i++) {
				row = (LinearLayout)listView.getChildAt(i);
				if (row != null && row.getChildAt(0) instanceof CheckBox) {
					((CheckBox)row.getChildAt(0)).setChecked(checked[i]);
				}
			}
		}
	}

	// ペアリング解除完了ダイアログを出す
	private void showUnpairConfirmation() {
		// 解除される端末名
		String terminalName = "";

		// ペアリング解除された端末台数だけ処理を繰り返す
		for (int i = 0; i < checkedTerminals.size(); i++) {
			if (i != 0) {
				// 2台目以降は区切り文字で区切る
				terminalName += getString(StringIds2.name_separator);
			}
			// ペアリング解除された端末名を追加する
			terminalName += ((PushSettings)checkedTerminals.get(i)).getName();
		}

		// ペアリング解除された家電名
		String applianceName = AppModel.getInstance().getCurrentDevice().unit;

		// ペアリング解除完了ダイアログを出す
		showMessage(getString(StringIds2.unpair_complete, applianceName, terminalName), new MessageCallback(){
			@Override
			public void onDismissed(int which) {
				// ペアリング解除画面を終了する
				finishUnpairing();
			}
		});
	}

	// 選択された端末のペアリングを解除する
	private void unpairCurrentTerminal() {

		// プログレスダイアログを出す
		showProgress(getString(StringIds2.progress_unpairing));

		// 選択された端末のペアリング解除APIを呼び出す
		AppModel model = AppModel.getInstance();
		Appliance appliance = model.getCurrentDevice();
		// Sends the terminal at position countDone; the setting/pairing/ branch of onComplete
		// sends the remaining ones.
		model.getSpecRepository().deletePairing(
				appliance.token
				, ((PushSettings)checkedTerminals.get(countDone)).getTerminalAppId()
				, model.getAppInfo()
				, this);
	}

	// 端末名を出す
	private void showTerminalNames(ArrayList terminals) {
		if (terminals == null) {
			return;
		}
		int count = terminals.size();
		PushSettings terminal;

		// 端末の台数だけ処理を繰り返す (表示するのは最大10台)
		final int listViewId = ViewIds.terminal_list;
		LinearLayout listView = (LinearLayout)findViewById(listViewId);
		if (listView != null) {
			LinearLayout row;
			LinearLayout cell;
			for (int i = 0; i < count; i++) {
				terminal = (PushSettings)terminals.get(i);

				// 端末名表示部を取得する
				row = (LinearLayout)listView.getChildAt(i);
				cell = (LinearLayout)row.getChildAt(0);
				if (cell != null && cell.getChildAt(1) instanceof TextView) {
					// 端末名を表示する
					((TextView)cell.getChildAt(1)).setText(terminal.getName());
					// Rows become visible only once a name has been written into them.
					row.setVisibility(View.VISIBLE);
				}


				// Stops after index 9, so with 12 terminals only rows 0 to 9 are filled.
				if (i >= 9) {
					break;
				}
			}
		}
	}

	// ペアリング解除画面を終了して家電モード2の一覧画面に遷移する
	protected void finishUnpairing() {
		// 家電一覧画面への遷移
		ScreenNavigator.getInstance().openApplianceListMode2(getSelf());
		// Finishing after navigating removes this screen from the back stack.
		finish();
	}

	// エラーが発生したときのふるまい
	protected void showError(final String key, final int responceCode, String errorCode) {
		String message;

		// Response code -1 selects mapping errorCode to maintenance, unregistered or
		// already-paired messages; any other code only separates network errors from the general
		// message.
		if (responceCode == -1) {
			if (errorCode.equals(ErrorCodes.MAINTENANCE)) {
				message = getString(StringIds2.error_maintenance);
				if(Logger.errorEnabled){Logger.error(this.getClass(), getString(StringIds2.error_maintenance));}
			} else if (errorCode.equals(ErrorCodes.UNREGISTERED)) {
				message = getString(StringIds2.error_unregistered);
				if(Logger.errorEnabled){Logger.error(this.getClass(), getString(StringIds2.error_unregistered));}
			} else if (errorCode.equals(ErrorCodes.ALREADY_PAIRED)){
				message = getString(StringIds2.error_already_paired);
				if(Logger.errorEnabled){Logger.error(this.getClass(), getString(StringIds2.error_already_paired));}
				// ダイアログを閉じたときに家電一覧(モード3)へ遷移させるためのフラグ
				pendingStateFlag = true;
			} else {
				message = getString(StringIds2.error_general);
				if(Logger.errorEnabled){Logger.error(this.getClass(), getString(StringIds2.error_general));}
			}
		} else {
			if (errorCode.equals(ErrorCodes.NETWORK)) {
				message = getString(StringIds2.error_network);
				if(Logger.errorEnabled){Logger.error(this.getClass(), getString(StringIds2.error_network) + "  getErrorCode:" + responceCode);}
			} else {
				message = getString(StringIds2.error_general);
				if(Logger.errorEnabled){Logger.error(this.getClass(), getString(StringIds2.error_general) + "  getErrorCode:" + responceCode);}
			}
		}
		// On dismissal the flag set for already-paired wins and opens the mode-3 list; the
		// terminal-list fetch key only closes this screen; any other failure goes through
		// finishUnpairing to the mode-2 list.
		showMessage(message, new MessageCallback() {
			@Override
			public void onDismissed(int which) {
				// フラグが立っている場合
				if(pendingStateFlag){
					// Cleared before navigating so a later error dialog takes the normal route.
					pendingStateFlag = false;
					// 家電一覧画面(モード3)に遷移させる
					ScreenNavigator.getInstance().openApplianceListMode3(UnpairingActivity.this.getSelf());
				// 端末一覧取得APIがエラーになったとき
				} else if (key == "setting/terminal_GET") {
					// 画面を閉じる
					finish();
				// それ以外のAPIがエラーになったとき
				} else {
					// ペアリング解除画面を終了して家電モード2の一覧画面に遷移する
					finishUnpairing();
				}
			}
		});
	}


	// エラーのハンドリング
	@Override
	public void onError3(final String key, final int responceCode, final String errorCode) {
		// Logged on the calling thread; the progress and error dialogs are handled in the posted
		// Runnable.
		if(Logger.errorEnabled){Logger.error(getClass(), String.format("【ERROR】 %d:%s", responceCode, errorCode));}

		// 各エラーに対する処理を行う
		handler.post(new Runnable() {
			@Override
			public void run() {
				// プログレスダイアログを消す
				dismissProgress();

				// エラーの表示
				showError(key, responceCode, errorCode);

			}
		});
	}

	// APIが成功したときの処理
	// key は呼び出すときに決めている値
	@Override
	public void onComplete(String key, JSONObject json) {
		if(Logger.debugEnabled){Logger.debug(getClass(), "onComplete");}

		// 端末登録解除APIが成功したとき
		if (key.compareTo("setting/pairing/") == 0) {			
			// ペアリング解除した端末の端末名
			String terminalName = ((PushSettings)checkedTerminals.get(countDone)).getName();
			
			// 自端末のペアリングを解除した場合
			String myName = AppModel.getInstance().getAccountInfo().getNote();
			// A match between the unpaired terminal's name and the account note means this device
			// was unpaired, so its notification setting for the appliance index is removed.
			if(myName != null && myName.equals(terminalName)) {
				// 対象家電のインデックスを取得する
				int applianceIndex = AppModel.getInstance().getCurrentDevice().index;
				// 通知設定を削除する
				GeofenceManager.getInstance(this).removeNotifySetting(applianceIndex);
			}

			// まだ解除されていない端末があれば次の端末のペアリング解除APIを呼び出す
			countDone++;
			// With three ticked terminals: after the first success countDone is 1 and index 1 is
			// sent; after the third it is 3, so this falls to the finishing branch. The progress
			// dialog stays up across the chain.
			if (checkedCount > countDone) {
				AppModel model = AppModel.getInstance();
				model.getSpecRepository().deletePairing(
						model.getCurrentDevice().token
						, ((PushSettings)checkedTerminals.get(countDone)).getTerminalAppId()
						, model.getAppInfo()
						, this);


			} else {
				// ペアリング解除した端末を端末リストから消す
				terminals.removeAll(checkedTerminals);

				this.handler.post(new Runnable() {
					@Override
					public void run() {
						// 端末が残っていなければ家電連携一覧を取得する
						if (terminals.size() == 0) {
							AppModel model = AppModel.getInstance();
							// activity is passed because inside the Runnable this refers to the
							// Runnable, not the callback.
							model.getServiceHelper().getCooperations(
									model.getAccountInfo().getAddress()
									, activity);
						} else {
							// プログレスを消す
							dismissProgress();
							// ペアリング解除完了ダイアログを出す
							showUnpairConfirmation();
						}
					}
				});
			}

		// 端末情報取得APIを呼んだとき
		} else if (key.compareTo("setting/terminal_GET") == 0) {	
			// プログレスを消す
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
				}
			});

			try {
				// 端末一覧を取得する
				terminals = SettingApi.parseTerminalList(json);

				// UIスレッドへ戻す
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						// 端末名を出す
						showTerminalNames(terminals);
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
				// UIスレッドへ戻す
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						// 致命的なエラーのハンドリング
						showFatalError();
					}
				});
			}

		// 家電連携一覧の取得APIを呼んだとき
		} else if (key.compareTo("cooperations_get") == 0) {
			// Stored in a field for findCooperationId, which runs later inside the posted
			// Runnable.
			cooperationsJson = json;
			
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// 対象家電の家電IDを取得する
					int applianceIndex = appliance.index;
					// The appliance index from the Intent is mapped to its appliance ID through
					// PrefStore before searching.
					int applianceId = PrefStore.getApplianceId(activity, applianceIndex);

					// 家電連携一覧に対象家電を含む連携があるかを確かめる
					int cooperationId = findCooperationId(applianceId);

					// 対象家電を含む連携がない場合
					if (cooperationId == 0) {
						// プログレスダイアログを消す
						dismissProgress();
						// ペアリング解除完了ダイアログを出す
						showUnpairConfirmation();
					// 対象家電を含む連携がある場合は家電連携を削除する
					} else {
						// 家電連携削除APIを呼び出す
						AppModel appModel = AppModel.getInstance();
						// The cooperation ID is sent as a string; the reply comes back under the
						// cooperations_delete key.
						appModel.getServiceHelper().deleteCooperation(
								appModel.getAccountInfo().getAddress()
								, String.valueOf(cooperationId)
								, activity);
					}
				}
			});

		// 家電連携削除APIを呼んだとき
		} else if (key.compareTo("cooperations_delete") == 0) {
			// The response body is not inspected; arriving here is enough to show the completion
			// dialog.
			if(Logger.debugEnabled){Logger.debug(getClass(), "家電連携削除結果");}
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// プログレスダイアログを消す
					dismissProgress();
					// ペアリング解除完了ダイアログを出す
					showUnpairConfirmation();
				}
			});
		}
	}

	// ペアリング解除画面のエントリポイント
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Logger.debugEnabled){Logger.debug(this.getClass(), ">> onCreate <<");}
		// When isRedirected reports true, setup stops before the layout, handler and fields are
		// set.
		if (isRedirected()) {
			return;
		}

		activity = this;

		// ペアリング解除画面のレイアウトを指定する
		setContentView(LayoutIds2.activity_unpairing);

		// UIスレッドへ戻すためのHandlerを生成する
		handler = new Handler();
		
		// 保存された状態を復帰するか、端末情報を取得する
		if (savedInstanceState != null) {
			// Check states are restored before names are written, and onRestoreInstanceState later
			// repeats this restore from the same Bundle.
			terminals = savedInstanceState.getParcelableArrayList("terminalList");
			
			boolean[] checked = savedInstanceState.getBooleanArray("checked");
			restoreCheckedStates(terminals, checked);
			
			checkedTerminals = savedInstanceState.getParcelableArrayList("checkedList");
			checkedCount = savedInstanceState.getInt("checkedCount");
			countDone = savedInstanceState.getInt("countDone");
			appliance = savedInstanceState.getParcelable(EXTRA_APPLIANCE);
			// 端末名を出す
			showTerminalNames(terminals);
		} else {
			// 呼び出し元から引き渡された機器情報を保持する
			appliance = getIntent().getParcelableExtra(EXTRA_APPLIANCE);
			
			if (checkedTerminals == null) {
				checkedTerminals = new ArrayList();
			}
			// Despite its name this requests the terminal list, not the cooperations.
			fetchCooperations();
		}
		
		Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// 家電名を表示する
		TextView deviceName = (TextView)findViewById(ViewIds.appliance_name);
		deviceName.setText(appliance.unit);
		// 説明文を表示する
		TextView descriptionTextView = (TextView)findViewById(ViewIds.message_text);
		// The number 10 passed to the description matches the ten-row cap in showTerminalNames.
		descriptionTextView.setText(getString(StringIds2.unpair_description, appliance.unit, Integer.valueOf(10)));
		// ペアリング解除画面にある「解除」ボタンを押したときの処理
		Button deleteButton = (Button)findViewById(ViewIds.unpair_button);
		deleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// 解除ボタン処理中であった場合
				if (isDismissing()) {
					return;
				} else {
					setDismissing(true);
				}

				// 選択された端末情報一覧をクリアする
				checkedTerminals.clear();
				checkedCount = 0;

				// チェックボックスのチェック状態を取得し、選択された端末名一覧を取得する
				final int listViewId = ViewIds.terminal_list;
				LinearLayout listView = (LinearLayout)findViewById(listViewId);
				if (listView != null) {
					LinearLayout row;
					LinearLayout cell;
					PushSettings terminal;
					
					// チェックされたチェックリストをすべて読み取る
					int count = listView.getChildCount();
					for (int i = 0; i < count; i++) {
						// 現在のCheckBoxにチェックがついているか判定する
						row = (LinearLayout)listView.getChildAt(i);
						cell = (LinearLayout)row.getChildAt(0);
						if (cell != null && cell.getChildAt(0) instanceof CheckBox) {
							if(((CheckBox)cell.getChildAt(0)).isChecked()) {
								// 選択された端末の端末情報を取得する
								terminal = (PushSettings)terminals.get(i);
								
								// 選択された端末を保持する
								checkedTerminals.add(terminal);
							}
						}
					}
					// 選択された端末の台数を取得する
					checkedCount = checkedTerminals.size();
					
					// 選択された端末名を確認するための解除確認ダイアログを出す
					confirmDelete();
				}
			}
		});
	}

	// ペアリング解除確認ダイアログ
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case DIALOG_UNREGISTER_CONFIRM:
				// Full-screen dialog with a transparent background that an outside touch cannot
				// cancel.
				final Dialog dialog = new Dialog(this, StyleIds2.dialog_theme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(LayoutIds2.dialog_confirm);
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Re-enables the unpair button whichever button closed the dialog.
						getSelf().setDismissing(false);
					}
				});
				((LinearLayout)dialog.findViewById(ViewIds.dialog_panel)).setElevation(8);
				((Button)dialog.findViewById(ViewIds.close_button)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				((TextView)dialog.findViewById(ViewIds.dialog_title)).setText(getText(StringIds2.unpair_confirm_title));
				((TextView)dialog.findViewById(ViewIds.dialog_note)).setText(StringIds2.unpair_confirm_note);
				((Button)dialog.findViewById(ViewIds.ok_button)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 端末のペアリングを解除する処理
						unpairCurrentTerminal();
						// ダイアログを閉じる
						dialog.dismiss();
					}
				});
				((Button)dialog.findViewById(ViewIds.cancel_button)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ダイアログを閉じてペアリング解除画面に残る
						dialog.dismiss();
					}
				});
				return dialog;
		}
		// Unknown dialog ids fall through to the default handling.
		return super.onCreateDialog(id, args);
	}

	// ペアリング解除終了時の処理
	@Override
	protected void onDestroy() {
		if(Logger.debugEnabled){Logger.debug(getClass(), ">> onDestroy <<");}

		super.onDestroy();
	}

	// actionbarの「＜」ボタンの処理を追加する
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				//ツールバー上の戻るボタン押下はバックキーと挙動を合わせる
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ペアリング解除確認ダイアログに選択された端末名を設定する
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
			case DIALOG_UNREGISTER_CONFIRM:
				// 選択された端末の端末名を取得する
				String readStr = "";

				// ペアリング解除対象の台数
				int countMax = checkedTerminals.size();

				// 端末名の合計文字数カウント用
				int nickNameCount = 0;

				// 全端末名の文字数を取得
				for(int i = 0; i < countMax; i++) {
					// Sums the lengths of all selected names to choose between full and shortened
					// display.
					nickNameCount = nickNameCount + ((PushSettings)checkedTerminals.get(i)).getName().length();
				}

				if(Logger.debugEnabled){Logger.debug(getClass(),"onPrepareDialog  NickName count is " +  nickNameCount);}

				// 端末名の合計文字数が40を超えている場合
				if (nickNameCount > 40){
					// 端末の台数だけ処理を繰り返す
					for(int i = 0; i < countMax; i++) {
						// 2台目以降は区切り文字で区切る
						if (i != 0) {
							readStr = readStr + getString(StringIds2.name_separator);
						}
						// ペアリング解除する端末名を追加する
						String nickname = ((PushSettings)checkedTerminals.get(i)).getName();

						// 端末名が8文字を超えていれば切り詰める
						if (nickname.length() > 8 ) {
							nickname = nickname.substring(0,8);
							nickname = nickname + getString(StringIds2.ellipsis);
						}
						readStr = readStr + nickname;
					}
				}else{
					// 端末の台数だけ処理を繰り返す
					for(int i = 0; i < countMax; i++) {
						// 2台目以降は区切り文字で区切る
						if (i != 0) {
							readStr = readStr + getString(StringIds2.name_separator);
						}
						// ペアリング解除する端末名を追加する
						readStr = readStr + ((PushSettings)checkedTerminals.get(i)).getName();
					}					
				}

				TextView deleteConfirmTextView = (TextView)dialog.findViewById(ViewIds.message_text);
				// The joined names fill the confirm message template on every showing of the
				// dialog.
				deleteConfirmTextView.setText(getString(StringIds2.unpair_confirm_message, readStr));
				break;

			default:
				super.onPrepareDialog(id, dialog, args);
		}
	}

	// 画面回転のときなど、Bundleに保存した項目を復帰する
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(Logger.debugEnabled){Logger.debug(getClass(), ">> onRestoreInstanceState <<");}

		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate on recreation, so the same Bundle values are applied a second time;
		// a missing terminalList gives null, which restoreCheckedStates treats as nothing to
		// restore.
		terminals = savedInstanceState.getParcelableArrayList("terminalList");

		// チェック状態の復帰
		boolean[] checked = savedInstanceState.getBooleanArray("checked");
		restoreCheckedStates(terminals, checked);

		checkedTerminals = savedInstanceState.getParcelableArrayList("checkedList");
		checkedCount = savedInstanceState.getInt("checkedCount");

		countDone = savedInstanceState.getInt("countDone");
		appliance = savedInstanceState.getParcelable(EXTRA_APPLIANCE);
	}

	// ポーズ後の再開処理
	@Override
	protected void onResume() {
		if(Logger.debugEnabled){Logger.debug(getClass(), ">> onResume <<");}

		super.onResume();
	}

	// 画面回転のときなど、一部項目を Bundle中に含めるようにする
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(Logger.debugEnabled){Logger.debug(getClass(), ">> onSaveInstanceState <<");}

		super.onSaveInstanceState(outState);

		// 端末一覧の保存
	if (terminals != null) {
		// Terminal list and check states are saved only once a list exists.
		outState.putParcelableArrayList("terminalList", terminals);
		// チェック状態の保存
		boolean[] checked = new boolean[10];
		readCheckedStates(terminals, checked);
		outState.putBooleanArray("checked", checked);
	
	}

	// Selection and progress counters are saved even when no list has been fetched, so an unpair
	// chain can resume counting after recreation.
	outState.putParcelableArrayList("checkedList", checkedTerminals);
	outState.putInt("checkedCount", checkedCount);

	outState.putInt("countDone", countDone);
	outState.putParcelable(EXTRA_APPLIANCE, appliance);
	}

}
