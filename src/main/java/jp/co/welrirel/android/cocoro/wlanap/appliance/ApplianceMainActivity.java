/*
 * Hosts the appliance setup screens in a single container, starting with the menu fragment.
 * Fragments call this activity as their navigator to swap themselves in, go back, or open another
 * activity. The back key is routed to visible fragments as a retry request instead of the default
 * back behaviour.
 */
package jp.co.welrirel.android.cocoro.wlanap.appliance;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.RawIds;
import app.resources.ViewIds;

import app.ui.BaseFragment;
import app.ui.ThemedActivity;

import router.setup.ApplianceMenuFragment;

import java.util.List;

public class ApplianceMainActivity extends ThemedActivity implements BaseFragment.Navigator {

    @Override
    public void navigateTo(final Class activityClass) {
        Intent intent = new Intent(this, activityClass);
        startActivity(intent);
    }

    @Override
    public void onFragmentReady(final BaseFragment fragment) {
        // Fragments announce themselves here. The activity becomes their navigator before
        // replacing the container, and the back-stack entry is what lets navigateBack return to
        // the previous fragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setNavigator(this);
        transaction.replace(ViewIds.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * 一つ前の状態(Fragment)に戻す
     */
    @Override
    public void navigateBack() {
       getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 999 with RESULT_OK closes this activity. Every other result is
        // ignored.
        if((requestCode == 999)&& (resultCode == RESULT_OK)){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key neither pops fragments nor closes the
        // activity. It only calls onRetry on each visible fragment that implements RetryListener,
        // and does nothing otherwise.
        List<Fragment> fragments = (List<Fragment>) getSupportFragmentManager().getFragments();
        for(Fragment fragment:fragments){
            if((fragment instanceof BaseFragment.RetryListener)
                    && (fragment.isVisible())){
                ((BaseFragment.RetryListener) fragment).onRetry();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RawIds.activityApplianceMain);
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragments and adding the menu again would duplicate it. The menu is not put on
        // the back stack, so popping never empties the container.
        if(savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment menuFragment = new ApplianceMenuFragment();
            transaction.replace(ViewIds.container, menuFragment);
            transaction.commit();
        }
    }
}
