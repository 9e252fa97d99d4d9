/*
 * Data binding mapper for six layouts. A static table turns a layout ID into a local index from 1
 * to 6, the root view's tag is checked against the exact "layout/<name>_0" string, and the
 * matching binding class is built. Layouts not in the table yield null, leaving them to the
 * mappers listed by collectDependencies.
 */
package jp.co.welrirel.hms.smartlink;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import smartlink.appliance.LayoutIds2;

import app.ui.binding.ActivityEnergySavingBinding;
import app.ui.binding.ActivityTimerSettingBinding;
import app.ui.binding.NavigationListItemBinding;
import app.ui.binding.ApplianceItemBinding;
import app.ui.binding.ApplianceStatusBinding;
import app.ui.binding.ApplianceMenuBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Values start at 1 because SparseIntArray.get returns 0 for a missing key, which getDataBinder
   * treats as an unknown layout.
   */
  private static final SparseIntArray layoutIdMap = new SparseIntArray(6);

  static {
    layoutIdMap.put(LayoutIds2.LAYOUT_ACTIVITY_ENERGY_SAVING, 1);
    layoutIdMap.put(LayoutIds2.LAYOUT_ACTIVITY_TIMER_SETTING, 2);
    layoutIdMap.put(LayoutIds2.LAYOUT_NAVIGATION_LIST_ITEM, 3);
    layoutIdMap.put(LayoutIds2.LAYOUT_NAVIGATION_LIST_ITEM_POINT, 4);
    layoutIdMap.put(LayoutIds2.LAYOUT_NAVIGATION_LIST_TITLE, 5);
    layoutIdMap.put(LayoutIds2.LAYOUT_PAIRING_INPUT, 6);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The library base adapters mapper and the wlanap module's mapper are consulted for layouts
    // this class does not know.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new jp.co.welrirel.android.cocoro.wlanap.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
      View view, int internalId) {
    int localizedLayoutId = layoutIdMap.get(internalId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag, or whose tag differs from the expected string, fails
      // with an exception rather than returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case 1: {
          if("layout/activity_energy_saving_0".equals(tag)) {
            return new ActivityEnergySavingBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_energy_saving is invalid. Received: " + tag);
        }
        case 2: {
          if("layout/activity_timer_setting_0".equals(tag)) {
            return new ActivityTimerSettingBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_timer_setting is invalid. Received: " + tag);
        }
        case 3: {
          if("layout/navigation_list_item_0".equals(tag)) {
            return new NavigationListItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for navigation_list_item is invalid. Received: " + tag);
        }
        case 4: {
          if("layout/navigation_list_item_point_0".equals(tag)) {
            return new ApplianceItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for navigation_list_item_point is invalid. Received: " + tag);
        }
        case 5: {
          if("layout/navigation_list_title_0".equals(tag)) {
            return new ApplianceStatusBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for navigation_list_title is invalid. Received: " + tag);
        }
        case 6: {
          if("layout/pairing_input_0".equals(tag)) {
            return new ApplianceMenuBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for pairing_input is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int internalId) {
    // Multi-root form: for a known layout it only checks that the first view has a tag, throwing
    // when it is missing, and it returns null in every other case.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdMap.get(internalId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null){ throw new RuntimeException("view must have a tag");}
    }
    return null;
  }
}
