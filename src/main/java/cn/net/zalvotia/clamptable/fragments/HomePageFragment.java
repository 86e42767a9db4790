/*
 * Displays live multimeter readings and controls measurement. Each onGetData call shows the raw
 * reading, turns it into a signed float for the gauge, and updates max, min and average with their
 * times for the current unit type. It also mirrors the reading's state tokens onto indicator
 * checkboxes. The start and stop buttons flip the started flag held by MultimeterManager, and
 * reset clears the gauge, indicators and statistics, then calls the host's onReset. The host
 * activity must implement OnFragListener, and data callbacks rely on the views bound in
 * onCreateView.
 */
package cn.net.zalvotia.clamptable.fragments;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnFragListener;
import cn.net.zalvotia.clamptable.impl.OnGetDataListener;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.views.GaugeChartView;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.util.List;

public class HomePageFragment extends MyFragment implements OnGetDataListener, RippleView.OnRippleCompleteListener {

    private static final String TAG = "HomePageFragment";

    private View view;

    private CheckBox cb_battery;
    private CheckBox cb_auto;
    private CheckBox cb_pc_link;
    private CheckBox cb_dh;
    private CheckBox cb_rel;

    private CheckBox cb_ac;
    private CheckBox cb_minus;
    private CheckBox cb_diode;
    private CheckBox cb_horn;

    private CheckBox cb_percent;
    private CheckBox cb_celsius;
    private CheckBox cb_m_lowercase;
    private CheckBox cb_u;
    private CheckBox cb_voltage;
    private CheckBox cb_a;
    private CheckBox cb_n;
    private CheckBox cb_f;
    private CheckBox cb_k;
    private CheckBox cb_m_uppercase;
    private CheckBox cb_ohm;
    private CheckBox cb_hz;

    private TextView tv_show_data;

    private TextView tv_max;
    private TextView tv_max_time;
    private TextView tv_average;
    private TextView tv_min;
    private TextView tv_min_time;

    private RippleView rv_start;
    private RippleView rv_stop;
    private RippleView rv_reset;
    private RippleView rv_exit;

    private OnFragListener onFragListener;

    private GaugeChartView gauge_chart_view = null;

    private Config.UnitType unitType = Config.UnitType.DCV_MV;

    private float average;
    private float max;
    private float min;
    private String maxTime;
    private String minTime;
    private boolean isSaveMin = false;

    private static final String DEFAULT_STR = "0";
    private static final String SPILT = ":";
    private Config.UnitType currentType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when onCreateView runs again, so the
        // stored statistics and widget state survive.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home_page, container, false);
        }

        // A reused view may still belong to its previous container, and Android refuses to add a
        // child that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // Runs on every onCreateView, so views are looked up again, listeners are registered
        // again, and start and stop are disabled again until a device connects.
        initViews();
        initEvents();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement OnFragListener; the
        // reset branch of onComplete calls it.
        onFragListener = (OnFragListener) activity;
    }

    private void initViews() {
        gauge_chart_view = view.findViewById(R.id.gauge_chart_view);

        initAboveCB();
        initLeftCB();
        initRightCB();

        initTextView();//显示数值的

        initSpecialTV();

        initRVs();
    }

    private void initSpecialTV() {
        tv_max = view.findViewById(R.id.tv_max);
        tv_max_time = view.findViewById(R.id.tv_max_time);
        tv_average = view.findViewById(R.id.tv_average);
        tv_min = view.findViewById(R.id.tv_min);
        tv_min_time = view.findViewById(R.id.tv_min_time);
    }

    private void initTextView() {
        tv_show_data = view.findViewById(R.id.tv_show_data);
    }

    private void initAboveCB() {
        //从左到右
        cb_battery = view.findViewById(R.id.cb_battery);
        cb_auto = view.findViewById(R.id.cb_auto);
        cb_pc_link = view.findViewById(R.id.cb_pc_link);
        cb_dh = view.findViewById(R.id.cb_dh);
        cb_rel = view.findViewById(R.id.cb_rel);
    }

    private void initLeftCB() {
        //隐形
        cb_ac = view.findViewById(R.id.cb_ac);
        cb_minus = view.findViewById(R.id.cb_minus);
        //从上到下
        cb_diode = view.findViewById(R.id.cb_diode);
        cb_horn = view.findViewById(R.id.cb_horn);
    }

    private void initRightCB() {
        //从上到下
        cb_percent = view.findViewById(R.id.cb_percent);
        cb_celsius = view.findViewById(R.id.cb_celsius);
        cb_m_lowercase = view.findViewById(R.id.cb_m_lowercase);
        cb_u = view.findViewById(R.id.cb_u);
        cb_voltage = view.findViewById(R.id.cb_voltage);
        //从左到右
        cb_a = view.findViewById(R.id.cb_a);
        cb_n = view.findViewById(R.id.cb_n);
        cb_f = view.findViewById(R.id.cb_f);
        cb_k = view.findViewById(R.id.cb_k);
        cb_m_uppercase = view.findViewById(R.id.cb_m_uppercase);
        cb_ohm = view.findViewById(R.id.cb_ohm);
        cb_hz = view.findViewById(R.id.cb_hz);
    }

    private void initRVs() {
        rv_start = view.findViewById(R.id.rv_start);
        rv_stop = view.findViewById(R.id.rv_stop);
        rv_reset = view.findViewById(R.id.rv_reset);
        rv_exit = view.findViewById(R.id.rv_exit);
        rv_exit.setVisibility(View.GONE);
    }

    private void initEvents() {
        rv_start.setOnRippleCompleteListener(this);
        rv_stop.setOnRippleCompleteListener(this);
        rv_reset.setOnRippleCompleteListener(this);
        rv_exit.setOnRippleCompleteListener(this);

        //默认值
        rv_start.setEnabled(false);
        rv_stop.setEnabled(false);

    }

    @Override
    protected void visible() {
    }

    @Override
    protected void inVisible() {
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // Start and stop both go through setStartState; reset zeroes the gauge using the last unit
        // type, unchecks every indicator, clears the statistics and then notifies the host.
        switch (rippleView.getId()) {
            case R.id.rv_start:
                setStartState(true);
                break;
            case R.id.rv_stop:
                setStartState(false);
                break;
            case R.id.rv_reset:
                gauge_chart_view.setTickAndLabel(unitType, 0f);
                gauge_chart_view.setAngle(unitType, 0f);
                resetState();
                resetData();
                onFragListener.onReset();
                break;
            default:
                break;
        }
    }

    /**
     * Setting isSaveMin back to false makes the next same-type reading seed max and min again;
     * currentType is not cleared here.
     */
    private void resetData() {
        tv_max.setText(DEFAULT_STR);
        tv_max_time.setText(DEFAULT_STR);
        tv_average.setText(DEFAULT_STR);
        tv_min.setText(DEFAULT_STR);
        tv_min_time.setText(DEFAULT_STR);
        tv_show_data.setText(R.string.default_data);

        average = 0f;
        min = 0f;
        max = 0f;
        minTime = DEFAULT_STR;
        maxTime = DEFAULT_STR;
        isSaveMin = false;
    }

    /**
     * The two buttons always have opposite enabled states, e.g. true disables start and enables
     * stop.
     */
    private void setStartState(boolean isStarted) {
        MultimeterManager.getMultimeterManager().setStarted(isStarted);
        rv_start.setEnabled(!isStarted);
        rv_stop.setEnabled(isStarted);
    }

    @Override
    public void onGetData(String data,List<String> states, String time) {
        // These logs are diagnostic only; setDataAndState changes views, which Android allows only
        // on the main thread, and states must be non-null because toString and contains are called
        // on it.
        L.e(TAG,"是否是主线程："+ (Looper.myLooper() == Looper.getMainLooper()));
        L.e(TAG,"数据是："+data);
        L.e(TAG,"状态是："+states.toString());
        setDataAndState(data,states,time);
    }

    @Override
    public void onDeviceConnected() {
        // Restores whichever button matches the manager's started flag, so a reconnection resumes
        // the earlier start or stop state.
        setStartState(MultimeterManager.getMultimeterManager().isStarted());
    }

    @Override
    public void onDeviceDisconnected() {
        rv_start.setEnabled(false);
        rv_stop.setEnabled(false);
    }

    private void setDataAndState(String data,List<String> states, String time) {
        // The raw string is shown unchanged, including text that is not parsed as a number below.
        tv_show_data.setText(data);

        setGaugeChartData(data,states,time);

        //设置状态
        resetState();

        // The indicators were all unchecked just above, so only tokens present in this reading
        // stay checked; matching uses exact, case-sensitive List.contains, so "m" and "M" set
        // different boxes.
        if (states.contains("BATTERY")) {
            cb_battery.setChecked(true);
        }
        if (states.contains("AUTO")) {
            cb_auto.setChecked(true);
        }
        if (states.contains("PC_LINK")) {
            cb_pc_link.setChecked(true);
        }
        if (states.contains("HOLD")) {
            cb_dh.setChecked(true);
        }
        if (states.contains("Triangle")) {
            cb_rel.setChecked(true);
        }
        if (states.contains("AC")) {
            cb_ac.setChecked(true);
        }
        if (states.contains("MINUS")) {
            cb_minus.setChecked(true);
        }
        if (states.contains("DIODE")) {
            cb_diode.setChecked(true);
        }
        if (states.contains("HORN")) {
            cb_horn.setChecked(true);
        }
        if (states.contains("%")) {
            cb_percent.setChecked(true);
        }
        if (states.contains("C")) {
            cb_celsius.setChecked(true);
        }
        if (states.contains("m")) {
            cb_m_lowercase.setChecked(true);
        }
        if (states.contains("u")) {
            cb_u.setChecked(true);
        }
        if (states.contains("V")) {
            cb_voltage.setChecked(true);
        }
        if (states.contains("A")) {
            cb_a.setChecked(true);
        }
        if (states.contains("n")) {
            cb_n.setChecked(true);
        }
        if (states.contains("F")) {
            cb_f.setChecked(true);
        }
        if (states.contains("K")) {
            cb_k.setChecked(true);
        }
        if (states.contains("M")) {
            cb_m_uppercase.setChecked(true);
        }
        if (states.contains("OHM")) {
            cb_ohm.setChecked(true);
        }
        if (states.contains("Hz")) {
            cb_hz.setChecked(true);
        }
    }

    private void setGaugeChartData(String data,List<String> states, String time) {
        float showData = 0f;
        // The unit type is recomputed for every reading and kept in the field, which the reset
        // branch later uses to zero the gauge.
        unitType = Config.getUnitType(states,data);

        // Empty or null data shows 0 on the gauge and leaves the statistics untouched.
        if (TextUtils.isEmpty(data)){
            showData = 0f;
        }else if (data.contains("L")){
            if (states.contains("MINUS")){
                showData = -Float.MAX_VALUE;
            }else {
                showData = Float.MAX_VALUE;
            }
        }else {
            // The sign comes from the MINUS token, not the string: "12.5" with MINUS gives -12.5.
            // Non-numeric text makes Float.valueOf throw NumberFormatException.
            if (states.contains("MINUS")) {
                showData = -Float.valueOf(data);
            } else {
                showData = Float.valueOf(data);
            }
            //设置最大值，最小值，平均值以及对应时间
            setSpecialData(showData,unitType,time);
        }

        //设置指针和刻度
        gauge_chart_view.setTickAndLabel(unitType,showData);
        // The gauge is updated for every reading, including the empty and "L" cases that skip the
        // statistics.
        gauge_chart_view.setAngle(unitType,showData);

    }

    private void setSpecialData(float showData, Config.UnitType unitType, String time) {
        // currentType starts null, so the first reading ever adopts its unit type and goes through
        // the same-type branch.
        if (currentType == null){
            currentType = unitType;
        }
        if (currentType.equals(unitType)){
            // The first reading seeds max, as it does min below.
            if (max == 0 && !isSaveMin){
                max = showData;
                maxTime = time;
            }else if (showData >= max) {
                max = showData;
                maxTime = time;
            }
            // isSaveMin is set only here, so the max check above still saw it false and both
            // extremes are seeded from the same first reading. For example, after reset the
            // readings 3.0, 5.0 and 2.0 give max 5.0 and min 2.0.
            if (min == 0 && !isSaveMin){
                min = showData;
                minTime = time;
                isSaveMin = true;
            }else if (showData <= min){
                min = showData;
                minTime = time;
            }
        }else {
            // This reading seeds max and min, so a 0 here is kept as a real value.
            isSaveMin = true;
            // A change of unit type drops the earlier extremes, because values in different units
            // cannot be compared.
            currentType = unitType;
            max = showData;
            min = showData;
            maxTime = time;
            minTime = time;
        }
        // The average is the midpoint of max and min, not the mean of all readings: max 5.0 and
        // min 2.0 give 3.5.
        average = (max + min)/2;

        tv_max.setText(String.valueOf(max));
        tv_min.setText(String.valueOf(min));
        tv_average.setText(String.valueOf(average));

        // The text after the last ":" is removed, e.g. "12:30:45" shows "12:30". A time with no
        // ":" is shown whole, and a null time would throw here.
        if (maxTime.contains(SPILT)){
            tv_max_time.setText(maxTime.substring(0,maxTime.lastIndexOf(SPILT)));
        }else {
            tv_max_time.setText(maxTime);
        }

        if (minTime.contains(SPILT)){
            tv_min_time.setText(minTime.substring(0,minTime.lastIndexOf(SPILT)));
        }else {
            tv_min_time.setText(minTime);
        }
    }

    /**
     * Unchecks all 21 indicator checkboxes; both setDataAndState and reset call this before they
     * set any indicators.
     */
    private void resetState() {
        cb_battery.setChecked(false);
        cb_auto.setChecked(false);
        cb_pc_link.setChecked(false);
        cb_dh.setChecked(false);
        cb_rel.setChecked(false);
        cb_ac.setChecked(false);
        cb_minus.setChecked(false);
        cb_diode.setChecked(false);
        cb_horn.setChecked(false);
        cb_percent.setChecked(false);
        cb_celsius.setChecked(false);
        cb_m_lowercase.setChecked(false);
        cb_u.setChecked(false);
        cb_voltage.setChecked(false);
        cb_a.setChecked(false);
        cb_n.setChecked(false);
        cb_f.setChecked(false);
        cb_k.setChecked(false);
        cb_m_uppercase.setChecked(false);
        cb_ohm.setChecked(false);
        cb_hz.setChecked(false);
    }
}
