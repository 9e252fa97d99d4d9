/*
 * Base activity that applies a theme based on the stored appliance kind: "kitchen" and "wash" get
 * their own themes, and any other value, including null, gets the default.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.StyleIds;
import app.net.ApplianceSettings;

public abstract class ThemedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String category = ApplianceSettings.getApplianceKind(this);
        int themeId;

        if(TextUtils.equals(category, "kitchen")){
            themeId = StyleIds.kitchenTheme;
        }else if(TextUtils.equals(category, "wash")){
            themeId = StyleIds.washTheme;
        }else{
            themeId = StyleIds.defaultTheme;
        }
        // Set in onCreate, so views that subclasses inflate afterwards get this theme.
        setTheme(themeId);
    }
}
