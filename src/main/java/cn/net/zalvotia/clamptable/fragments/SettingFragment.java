/*
 * Shows the settings list, loaded from a string array resource, in a ListView through
 * SettingsAdapter, which is given this fragment as its OnAnimCompleteListener. When an item's
 * animation finishes, the adapter reports the item's position and the matching activity is opened
 * with the item's text. Position 0 opens DataSamplingActivity and position 1 opens
 * AboutUsActivity.
 */
package cn.net.zalvotia.clamptable.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.AboutUsActivity;
import cn.net.zalvotia.clamptable.act.DataSamplingActivity;
import cn.net.zalvotia.clamptable.adapter.SettingsAdapter;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnAnimCompleteListener;

public class SettingFragment extends MyFragment implements View.OnClickListener, OnAnimCompleteListener {

    private View view;
    private ListView lv_settings;

    private String[] items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused across onCreateView calls and detached from any old parent
        // before it is returned.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_settting, container, false);
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // initDatas must run before initViews because the adapter is built from items; both need
        // the fragment attached, since they call getActivity().
        initDatas();
        initViews();
        initEvents();

        return view;
    }

    private void initDatas() {
        items = getActivity().getResources().getStringArray(R.array.Settings_Arr);
    }

    private void initViews() {
        lv_settings = view.findViewById(R.id.lv_settings);
        lv_settings.setAdapter(new SettingsAdapter(getActivity(), items, this));
    }

    private void initEvents() {
    }

    @Override
    protected void visible() {
    }

    @Override
    protected void inVisible() {
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void OnAnimComplete(int position) {
        // Positions other than 0 and 1 match no case, so nothing opens.
        switch (position){
            case 0:
                openActivity(DataSamplingActivity.class,items[position]);
                break;
            case 1:
                openActivity(AboutUsActivity.class,items[position]);
                break;
        }
    }
}
