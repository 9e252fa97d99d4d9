/*
 * Maps layout resource ids to the data-binding classes of five layouts. getDataBinder first turns
 * a layout id into a small internal index through a lookup table. It then checks that the view's
 * tag equals the expected layout tag string before building the binding. Ids missing from the
 * table yield null, and collectDependencies offers the base adapters library's mapper alongside
 * this one.
 */
package jp.co.welrirel.android.cocoro.wlanap;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.RawIds;

import ui.binding.CardItemBindingImpl;
import ui.binding.ContentListBindingImpl;
import ui.binding.DetailListBindingImpl;
import ui.binding.ListHeaderBindingImpl;
import ui.binding.WebScreenBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Maps each handled layout id to an index from 1 to 5. SparseIntArray.get returns 0 for an id
     * never put here, and the lookups treat that as unknown.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(RawIds.apmodeCardListItem, 1);
        INTERNAL_LAYOUT_ID_LOOKUP.put(RawIds.fragmentApplianceSelect, 2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(RawIds.fragmentConnectAppliance, 3);
        INTERNAL_LAYOUT_ID_LOOKUP.put(RawIds.fragmentSelectPresenceConnection, 4);
        INTERNAL_LAYOUT_ID_LOOKUP.put(RawIds.fragmentSelectRouterKind, 5);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int i) {
        int i2 = INTERNAL_LAYOUT_ID_LOOKUP.get(i);
        // An index of 0 means the layout is not handled by this mapper.
        if (i2 <= 0) {
            return null;
        }
        Object tag = view.getTag();
        // A handled layout whose view has no tag is an error, not a null result.
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        } else if (i2 == 1) {
            if ("layout/apmode_card_list_item_0".equals(tag)) {
                return new CardItemBindingImpl(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for apmode_card_list_item is invalid. Received: " + tag);
        } else if (i2 == 2) {
            if ("layout/fragment_appliance_select_0".equals(tag)) {
                return new ContentListBindingImpl(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for fragment_appliance_select is invalid. Received: " + tag);
        } else if (i2 == 3) {
            if ("layout/fragment_connect_appliance_0".equals(tag)) {
                return new WebScreenBindingImpl(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for fragment_connect_appliance is invalid. Received: " + tag);
        } else if (i2 == 4) {
            if ("layout/fragment_select_presence_connection_0".equals(tag)) {
                return new ListHeaderBindingImpl(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for fragment_select_presence_connection is invalid. Received: " + tag);
        } else if (i2 != 5) {
            return null;
        } else {
            if ("layout/fragment_select_router_kind_0".equals(tag)) {
                return new DetailListBindingImpl(dataBindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for fragment_select_router_kind is invalid. Received: " + tag);
        }
    }

    /**
     * None of the five layouts binds several root views. The method returns null for empty input,
     * an unknown id or a tagged first view, and throws only when a handled layout's first view has
     * no tag.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] viewArr, int i) {
        if (viewArr == null || viewArr.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(i) <= 0 || viewArr[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }
}
