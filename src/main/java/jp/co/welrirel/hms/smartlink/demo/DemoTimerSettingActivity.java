/*
 * Adapts the timer settings screen for demo mode: it sets up the toolbar and repurposes the save
 * button and the delete menu item so that they only show dialogs. Confirming either dialog shows a
 * "not available" toast, and cancelling does nothing. isNewTimer() from the parent decides which
 * help text is shown and whether delete opens a dialog at all.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;

import smartlink.appliance.StringIds2;
import common.ViewIds;

public class DemoTimerSettingActivity extends TimerSettingActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // ツールバー設定
    Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
    this.setSupportActionBar(toolbar);
    if(this.getSupportActionBar() != null){
      this.getSupportActionBar().setTitle(StringIds2.timerSettingTitle);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // 「？」ボタンの処理
    ImageButton button = (ImageButton) findViewById(core.ViewIds.save_button);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String message;
        // New timers get newTimerHelp and existing ones get timerHelp.
        if (isNewTimer()) {
          message = DemoTimerSettingActivity.this.getString(StringIds2.newTimerHelp);
        } else {
          message = DemoTimerSettingActivity.this.getString(StringIds2.timerHelp);
        }

        new AlertDialog.Builder(DemoTimerSettingActivity.this)
          .setCancelable(false)
          .setMessage(message)
          .setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Confirming only shows the demo toast; no timer is saved or changed.
              Toast.makeText(DemoTimerSettingActivity.this, getString(StringIds2.demoNotAvailable), Toast.LENGTH_SHORT).show();
            }
          })
          .setNegativeButton(StringIds2.cancel, null)
          .create()
          .show();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // ツールバーの項目が押された
    if (item.getItemId() == core.ViewIds.menu_delete) {

      // For a new timer, delete shows nothing.
      if (!isNewTimer()) {
        new AlertDialog.Builder(this)
          .setCancelable(false)
          .setMessage(getString(StringIds2.timerActionMessage))
          .setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Toast.makeText(DemoTimerSettingActivity.this, getString(StringIds2.demoNotAvailable), Toast.LENGTH_SHORT).show();
            }
          })
          .setNegativeButton(StringIds2.cancel, null)
          .create()
          .show();
      }

      // Returns true for the delete item in both cases, so the parent's delete handling never
      // runs.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
