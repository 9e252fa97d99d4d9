/*
 * Runs a tap-through slideshow of bundled demo images: each tap on the image shows the next
 * resource in a fixed list, and a tap on the last image closes the screen.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import common.ViewIds;

public class DemoImageViewActivity extends AppCompatActivity {

  // 画像のリソースID（画像を追加するときはこのリストに追加する）
  private static ArrayList imageResourceIds = new ArrayList() {
    {
      add(ImageIds.demoSlide1);
      add(ImageIds.demoSlide2);
      add(ImageIds.demoSlide3);
      add(ImageIds.demoSlide4);
      add(ImageIds.demoSlide5);
    }
  };

  private int currentIndex; // 現在表示中の画像

  private ImageView imageView; // 画面上のイメージ領域

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // レイアウトの設定
    setContentView(LayoutIds2.demoImageView);

    currentIndex = 0; // 最初に表示する画像を指定

    // 画像リソースの取得
    imageView = (ImageView)this.findViewById(ViewIds.demoImage);

    // 画像表示
    imageView.setImageResource((Integer) imageResourceIds.get(currentIndex));

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Advances on every tap. Passing the end resets the index to 0 and finishes the activity
        // instead of wrapping to the first image.
        currentIndex++;
        if (currentIndex >= imageResourceIds.size()) {
          currentIndex = 0;
          DemoImageViewActivity.this.finish();
        } else {
          imageView.setImageResource((Integer) imageResourceIds.get(currentIndex));
        }
      }
    });

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
}
