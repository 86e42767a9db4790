/*
 * Plots each incoming reading on a spline chart against its timestamp. onGetData turns the reading
 * text into a double, passes it to setYAxis with its unit type, then adds the point. saveGraph
 * snapshots the activity without the status bar and saves it through ExportExcel on a worker
 * thread. reset and onDestroy clear the chart. The chart view comes from
 * SplineChartView.getLineGraphView and is put into ll_graph each time the fragment view is
 * created.
 */
package cn.net.zalvotia.clamptable.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnGraphDataListener;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.ExportExcel;
import cn.net.zalvotia.clamptable.utils.ScreenUtils;
import cn.net.zalvotia.clamptable.views.SplineChartView;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.T;

import java.util.List;

public class GraphFragment extends MyFragment implements View.OnClickListener, OnGraphDataListener {

    private View view;
    private SplineChartView chartView;
    private LinearLayout ll_graph;
    private Context mContext;
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused. mContext is taken from it before it is detached
        // from any earlier parent.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_graph, container, false);
        }
        mContext = view.getContext();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        initViews();
        initEvents();
        return view;
    }

    private void initViews() {
        ll_graph = view.findViewById(R.id.ll_graph);
        chartView = SplineChartView.getLineGraphView(mContext);
        // The chart view may still sit in an earlier layout, so it is removed from there first.
        // Both branches end by adding it to ll_graph.
        ViewGroup parent = (ViewGroup) chartView.getView().getParent();
        if (parent != null) {
            parent.removeView(chartView.getView());
            ll_graph.addView(chartView.getView());
        } else {
            ll_graph.addView(chartView.getView());
        }

    }

    @Override
    public void saveGraph() {
        // Needs at least two points in the series. With zero or one, a no_data toast is shown and
        // nothing is saved.
        if (chartView.getSeries().getItemCount() > 1) {
            new Thread(() -> {
                // The fragment may be detached by the time the thread runs. getActivity is then
                // null and nothing is saved.
                if (getActivity() != null) {
                    String filePath = ExportExcel.saveGraph(ParseData.getTxtTime(), mContext, ScreenUtils
                            .snapShotWithoutStatusBar(getActivity()));
                    sendMsg(filePath);
                }
            }).start();
        } else {
            T.showShort(mContext, R.string.no_data);
        }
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
    public void onGetData(String dataStr, List<String> flags, String date) {
        double data;
        Config.UnitType unitType = Config.getUnitType(flags, dataStr);
        // Readings containing "L" are plotted at Double.MAX_VALUE, or at its negative under MINUS.
        // An empty reading is plotted as 0. Others are parsed, so "12.5" with MINUS gives -12.5. A
        // non-numeric string without "L" throws NumberFormatException.
        if (!TextUtils.isEmpty(dataStr)) {
            if (dataStr.contains("L")) {
                if (flags.contains("MINUS")) {
                    data = -Double.MAX_VALUE;
                } else {
                    data = Double.MAX_VALUE;
                }
            } else {
                if (flags.contains("MINUS")) {
                    data = -Double.parseDouble(dataStr);
                } else {
                    data = Double.parseDouble(dataStr);
                }
            }
        } else {
            data = 0;
        }

        // The axis gets the value for this unit type before the point itself is added with the
        // parsed date.
        chartView.setYAxis(unitType, data);
        chartView.setDatas(unitType, ParseData.stringToDate(date), data);

    }

    @Override
    public void reset() {
        chartView.reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The chart is cleared here as well as in reset, so destroying the fragment also drops the
        // plotted points.
        chartView.reset();
    }
}
