/*
 * Keeps a growing list of parsed readings and shows it in a list view. Each reading arrives
 * through onGetData, and the view scrolls to the newest entry. The list belongs to the fragment
 * rather than the view, so it outlives view recreation. saveExcel and saveText export a copy of
 * the list on a worker thread and pass the resulting path to sendMsg. reset empties the list and
 * refreshes the adapter.
 */
package cn.net.zalvotia.clamptable.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.adapter.DatasAdapter;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnDataSaveListener;
import cn.net.zalvotia.clamptable.permission.CheckStoragePermissionUtils;
import cn.net.zalvotia.clamptable.permission.OnPermissionListener;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.ExportExcel;
import cn.net.zalvotia.clamptablelibrary.entity.BleData;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.T;

import java.util.ArrayList;
import java.util.List;

public class DataFragment extends MyFragment implements View.OnClickListener, OnDataSaveListener {

    private View view;
    private DatasAdapter datasAdapter;
    private ListView lv_show_data;
    /**
     * The adapter, both exports and reset share this list. Rows are added only in setDatas and
     * removed only in reset.
     */
    private ArrayList<BleData> bleDatas = new ArrayList<>();

    private static final String TAG = "DataFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused. It is detached from any earlier parent first,
        // because a view can have only one parent when the container attaches it.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_data, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        initViews();
        initEvents();
        return view;
    }

    private void initViews() {
        lv_show_data = view.findViewById(R.id.lv_show_data);
        for (int i = 0; i < bleDatas.size(); i++) {
            L.e(TAG, bleDatas.get(i).toString());
        }
        // A new adapter is built on each view creation, but over the same bleDatas list, so
        // earlier readings appear again.
        datasAdapter = new DatasAdapter(getActivity(), bleDatas);
        lv_show_data.setAdapter(datasAdapter);
    }

    @Override
    public void saveExcel() {
        if (bleDatas.size() != 0) {
            // The export works on a copy taken here on the main thread, so readings added while
            // the thread runs do not change the file.
            ArrayList<BleData> rows = new ArrayList<>(bleDatas);
            new Thread(() -> {
                String filePath = ExportExcel.saveExcel(rows, getActivity(),
                        ParseData.getTxtTime());
                sendMsg(filePath);
            }).start();
        } else {
            T.showShort(getActivity(), R.string.no_data);
        }
    }

    @Override
    public void saveText() {
        CheckStoragePermissionUtils checkStoragePermissionUtils = new CheckStoragePermissionUtils(this);
        // Only the success callback is overridden here, so the export starts only once the storage
        // permission is granted.
        checkStoragePermissionUtils.checkPermissions(new OnPermissionListener() {
            @Override
            public void onPermissionsSuccess(String[] permissions) {
                if (bleDatas.size() != 0) {
                    // The progress dialog appears only when there is data to write. As in
                    // saveExcel, the worker thread gets a copy of the list.
                    showProgressDialog();
                    ArrayList<BleData> rows = new ArrayList<>(bleDatas);
                    new Thread(() -> {
                        String filePath = ExportExcel.saveText(rows, getActivity(),
                                ParseData.getTxtTime());
                        sendMsg(filePath);
                    }).start();
                } else {
                    T.showShort(getActivity(), R.string.no_data);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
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
    public void onGetData(String data, List<String> flags, String time) {
        setDatas(data, flags, time);
    }

    @Override
    public void reset() {
        // Needs initViews to have run, because datasAdapter is created there.
        bleDatas.clear();
        datasAdapter.notifyDataSetChanged();
    }

    /**
     * 设置历史数据 根据flag值进行解析
     *
     * @param dataStr
     * @param dataFlags
     * @param date
     */
    private void setDatas(String dataStr, List<String> dataFlags, String date) {
        // Readings containing "L" are kept as text, with "-" put in front when the flags hold
        // MINUS. Others go through Float.valueOf, so "003.20" with MINUS becomes "-3.2". A
        // non-numeric string without "L" makes Float.valueOf throw NumberFormatException.
        Config.UnitType unitType = Config.getUnitType(dataFlags, dataStr);

        String data;
        // An empty reading adds no row. An empty unit label from getTypeStr also adds no row.
        if (!TextUtils.isEmpty(dataStr)) {
            if (dataStr.contains("L")) {
                StringBuffer dataString = new StringBuffer();
                if (dataFlags.contains("MINUS")) {
                    dataString.append("-");
                }
                data = dataString.append(dataStr).toString();
            } else {
                if (dataFlags.contains("MINUS")) {
                    data = new StringBuffer().append("-").append(Float.valueOf(dataStr)).toString();
                } else {
                    data = String.valueOf(Float.valueOf(dataStr));
                }
            }
            String typeStr = getTypeStr(unitType, getActivity());
            if (!TextUtils.isEmpty(typeStr)) {
                bleDatas.add(new BleData(data, typeStr, date));
                datasAdapter.notifyDataSetChanged();
                // Scrolls to the row just added; with 5 rows the selection is index 4.
                lv_show_data.setSelection(bleDatas.size() - 1);
            }
        }
    }
}
