/*
 * Keeps one shared time chart, reached through getLineGraphView, that plots a single line of meter
 * readings against the clock. setYAxis picks a symmetric Y range from the unit and the latest
 * value, while setDatas adds a point, replaces overload values, clears the line when the unit
 * group changes and trims old points. Both methods share the stored unitType and the isMaxY latch,
 * but only setDatas updates unitType. getView must be called before setDatas or reset, because
 * both repaint the view without checking for null.
 */
package cn.net.zalvotia.clamptable.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import com.ab.view.chart.ChartFactory;
import com.ab.view.chart.GraphicalView;
import com.ab.view.chart.TimeSeries;
import com.ab.view.chart.XYMultipleSeriesDataset;
import com.ab.view.chart.XYMultipleSeriesRenderer;
import com.ab.view.chart.XYSeriesRenderer;

import java.util.Date;

public class SplineChartView {
    private static final String TAG = "SplineChartView";
    /**
     * The singleton keeps the Context from its first creation; any Context passed to later calls
     * is ignored.
     */
    public static SplineChartView mInstance = null;

    private Context mContext;

    /**
     * Created lazily by getView. setYAxis repaints it only when it exists, because initChart calls
     * setYAxis before any view has been made.
     */
    private GraphicalView view;
    private TimeSeries mSeries = new TimeSeries("SplinChart");
    private XYSeriesRenderer mRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mMultiRenderer = new
            XYMultipleSeriesRenderer();
    /**
     * Holds the unit of the last plotted reading and is used to tell whether a new reading belongs
     * to the same unit group.
     */
    private Config.UnitType unitType = Config.DEFAULT_UNIT_TYPE;
    // flag：Y轴是否已到达最大量程
    private boolean isMaxY = false;
    //是否已经添加了一条线
    private boolean isAdded = false;
    /**
     * Once the line reaches this many points, setDatas drops the oldest half before adding the new
     * point.
     */
    private static final int MAX_COUNT = 100;

    public SplineChartView(Context context) {
        mContext = context;
        initChart();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SplineChartView getLineGraphView(Context context) {
        if (mInstance == null) {
            mInstance = new SplineChartView(context);
        }
        return mInstance;
    }

    private void initChart() {
        // 线的颜色
        mRenderer.setColor(Color.RED);
        // 折点是否标记
        mRenderer.setFillPoints(true);
        // 线的宽度
        mRenderer.setLineWidth(2);

        double yAxis = 0;
        // Starting with the value 0 selects the smallest range step for the default unit.
        setYAxis(unitType, yAxis);

        mMultiRenderer.addSeriesRenderer(mRenderer);
        mMultiRenderer.setLabelsTextSize(28f);
        mMultiRenderer.setAxesColor(Color.WHITE);
        mMultiRenderer.setXLabelsColor(Color.RED);
        mMultiRenderer.setYLabelsColor(0, Color.WHITE);
        mMultiRenderer.setTextTypeface("iMulTimeter", Typeface.BOLD);
        // x轴显示数目
        mMultiRenderer.setXLabels(6);
        // 文字对齐方式
        mMultiRenderer.setXLabelsAlign(Align.CENTER);
        mMultiRenderer.setYLabelsAlign(Align.RIGHT);
        // 是否可移动
        mMultiRenderer.setPanEnabled(false, false);
        mMultiRenderer.setZoomEnabled(false, false);
        //背景网格
        mMultiRenderer.setGridColor(mContext.getResources().getColor(R.color.white_theme_50));
        mMultiRenderer.setShowGridX(true);
        // x轴value点的标记
        mMultiRenderer.setDisplayValue0(true);
        // The series starts with one zero point at the current time. Because isAdded is false, the
        // first reading clears it.
        mSeries.add(System.currentTimeMillis(), 0);
        mDataset.addSeries(mSeries);

        mMultiRenderer.setApplyBackgroundColor(true);
        mMultiRenderer.setBackgroundColor(mContext.getResources().getColor(R.color.system_theme));
        mMultiRenderer.setMarginsColor(mContext.getResources().getColor(R.color.system_theme));

        mMultiRenderer.setMargins(new int[]{60, 140, 80, 0});

        // 隐藏标注
        mMultiRenderer.setShowLegend(false);
    }

    // Y轴范围为 -max ~ max，max按单位和当前数值选取
    public void setYAxis(Config.UnitType unitType, double newData) {
        // A change to another unit group clears the latch so the range can shrink again. This
        // method does not store the unit, so the comparison is still made against the unit saved
        // by the last setDatas call.
        if (!isUnitTypeEquals(unitType)) {
            isMaxY = false;
        }

        // This fallback of 10 is used only by FRE_MHz, whose case breaks without setting a value.
        // Every other case assigns its own range.
        double Y_AXIS = 10;
        switch (unitType) {
            case KOHM:
            case CAP_nF:
                // Steps below the top follow each value. For KOHM, 25 gives 40 and a later 3 gives
                // 4. A value above 40 gives 400 and sets the latch, so later small values stay at
                // 400 until the unit group changes.
                if (!isMaxY) {
                    if (Math.abs(newData) <= 4) {
                        Y_AXIS = 4;
                    } else if (Math.abs(newData) > 4 && Math.abs(newData) <= 40) {
                        Y_AXIS = 40;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 400;
                    }
                } else {
                    Y_AXIS = 400;
                }
                break;
            case MOHM:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 4) {
                        Y_AXIS = 4;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 40;
                    }
                } else {
                    Y_AXIS = 40;
                }
                break;
            case ACA_A:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 10) {
                        Y_AXIS = 10;
                    } else if (Math.abs(newData) > 10 && Math.abs(newData) <= 400) {
                        Y_AXIS = 400;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 1000;
                    }
                } else {
                    Y_AXIS = 1000;
                }
                break;
            case DCA_A:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 4) {
                        Y_AXIS = 4;
                    } else if (Math.abs(newData) > 4 && Math.abs(newData) <= 40) {
                        Y_AXIS = 40;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 400;
                    }
                } else {
                    Y_AXIS = 400;
                }
                break;
            case ACA_mA:
            case DCA_mA:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 40) {
                        Y_AXIS = 40;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 400;
                    }
                } else {
                    Y_AXIS = 400;
                }
                break;
            case ACA_uA:
            case DCA_uA:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 400) {
                        Y_AXIS = 400;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 4000;
                    }
                } else {
                    Y_AXIS = 4000;
                }
                break;
            case ACV_V:
            case DCV_V:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 4) {
                        Y_AXIS = 4;
                    } else if (Math.abs(newData) > 4 && Math.abs(newData) <= 40) {
                        Y_AXIS = 40;
                    } else if (Math.abs(newData) > 40 && Math.abs(newData) <= 400) {
                        Y_AXIS = 400;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 1000;
                    }
                } else {
                    Y_AXIS = 1000;
                }
                break;
            case FRE_Hz:
            case FRE_kHz:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 10) {
                        Y_AXIS = 10;
                    } else if (Math.abs(newData) > 10 && Math.abs(newData) <= 100) {
                        Y_AXIS = 100;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 1000;
                    }
                } else {
                    Y_AXIS = 1000;
                }
                break;
            case FRE_MHz:
                break;
            case DUTY:
                Y_AXIS = 100;
                break;
            case CAP_uF:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 4) {
                        Y_AXIS = 4;
                    } else if (Math.abs(newData) > 4 && Math.abs(newData) <= 40) {
                        Y_AXIS = 40;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 100;
                    }
                } else {
                    Y_AXIS = 100;
                }
                break;
            case UNKNOWN_1000:
                Y_AXIS = 1000;
                break;
            case DIODE_V:
                Y_AXIS = 4;
                break;
            case TMP_C:
                if (!isMaxY) {
                    if (Math.abs(newData) <= 40) {
                        Y_AXIS = 40;
                    } else if (Math.abs(newData) > 40 && Math.abs(newData) <= 400) {
                        Y_AXIS = 400;
                    } else {
                        isMaxY = true;
                        Y_AXIS = 1200;
                    }
                } else {
                    Y_AXIS = 1200;
                }
                break;
            case OHM:
            case ACV_MV:
            case DCV_MV:
            case UNKNOWN_400:
            default:
                Y_AXIS = 400;
                break;
        }

        // The range is always -Y_AXIS to +Y_AXIS, so negative readings get the same room as
        // positive ones.
        mMultiRenderer.setYAxisMin(0 - Y_AXIS);
        mMultiRenderer.setYAxisMax(Y_AXIS);
        // The label count depends on the range. The 4x steps get 8 labels, 1200 gets 24, and 10,
        // 100 and 1000 get 20, over a span of twice Y_AXIS.
        if (Y_AXIS == 4 || Y_AXIS == 40 || Y_AXIS == 400 || Y_AXIS == 4000) {
            mMultiRenderer.setYLabels(8);
        } else if (Y_AXIS == 1200) {
            mMultiRenderer.setYLabels(24);
        } else if (Y_AXIS == 1000 || Y_AXIS == 100 || Y_AXIS == 10) {
            mMultiRenderer.setYLabels(20);
        }

        if (view != null)
            view.repaint();
    }

    public GraphicalView getView() {
        if (view == null) {
            // The two joined literals form the X label format "HH:mm:ss".
            view = ChartFactory.getTimeChartView(mContext, mDataset, mMultiRenderer, "HH:mm" +
                    ":ss");
        }
        return view;
    }

    public void setDatas(Config.UnitType unitType, Date date, double data) {
        // The raw value is kept in data so the sign of an overload can still be checked after
        // dataY is replaced.
        double dataY = data;
        // An overload (plus or minus Double.MAX_VALUE) is replaced by the unit's top of range so
        // it plots at the chart edge. Unit types not listed here keep Double.MAX_VALUE.
        if (Math.abs(dataY) == Double.MAX_VALUE) {
            // The replacement values mostly match the top range used in setYAxis. For example, a
            // DCV_V overload plots at 1000, and a negative one at -1000.
            switch (unitType) {
                case MOHM:
                    dataY = 40;
                    break;
                case DCA_A:
                case ACA_mA:
                case DCA_mA:
                case KOHM:
                case CAP_nF:
                case UNKNOWN_400:
                case ACV_MV:
                case DCV_MV:
                case OHM:
                    dataY = 400;
                    break;
                case ACA_uA:
                case DCA_uA:
                    dataY = 4000;
                    break;
                case FRE_MHz:
                    dataY = 10;
                    break;
                case FRE_Hz:
                case FRE_kHz:
                case ACA_A:
                case ACV_V:
                case DCV_V:
                case UNKNOWN_1000:
                    dataY = 1000;
                    break;
                case CAP_uF:
                    dataY = 100;
                    break;
                case DIODE_V:
                    dataY = 4;
                    break;
                case DUTY:
                    dataY = 100;
                    break;
                case TMP_C:
                    dataY = 1200;
                    break;
            }
        }
        // A negative overload plots at the bottom of the range.
        if (data == -Double.MAX_VALUE) {
            dataY = -dataY;
        }
        // 如果unitType相同则叠加折线至原图表
        // 如果unitType变化，不添加新的线，直接重新画线（通过clear实现）
        if (isUnitTypeEquals(unitType)) {
            if (!isAdded) {
                // 保证图表中只有一条线
                mSeries.clear();
                isAdded = true;
            }
        } else {
            mSeries.clear();
            isAdded = true;
        }

        // From here on, isUnitTypeEquals and setYAxis compare against this reading's unit.
        saveUnitType(unitType);

        // 数据达到100条时，删除最早的50条
        if (mSeries.getItemCount() >= MAX_COUNT) {
            for (int i = MAX_COUNT / 2 - 1; i >= 0; i--) {
                try {
                    mSeries.remove(i);
                } catch (Exception e) {
                    L.e(TAG, "remove error");
                    break;
                }
            }
        }

        // A java.util.Date is passed as the X value, so it lines up with the epoch milliseconds
        // used for the seeded zero point.
        mSeries.add(date, dataY);
        view.repaint();
    }

    /**
     * 判断传入的单位是否跟当前记录的一致
     */
    private boolean isUnitTypeEquals(Config.UnitType unitType) {
        // AC and DC forms of amps, milliamps, microamps, volts and millivolts count as the same
        // group. Switching between them keeps the existing line and the range latch.
        if (this.unitType == unitType) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACA_A || this.unitType == Config.UnitType
                .DCA_A)
                && (unitType == Config.UnitType.ACA_A || unitType == Config.UnitType.DCA_A)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACA_uA || this.unitType == Config.UnitType
                .DCA_uA)
                && (unitType == Config.UnitType.ACA_uA || unitType == Config.UnitType.DCA_uA)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACA_mA || this.unitType == Config.UnitType
                .DCA_mA)
                && (unitType == Config.UnitType.ACA_mA || unitType == Config.UnitType.DCA_mA)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACV_V || this.unitType == Config.UnitType
                .DCV_V)
                && (unitType == Config.UnitType.ACV_V || unitType == Config.UnitType.DCV_V)) {
            return true;
        } else if ((this.unitType == Config.UnitType.ACV_MV || this.unitType == Config.UnitType
                .DCV_MV)
                && (unitType == Config.UnitType.ACV_MV || unitType == Config.UnitType.DCV_MV)) {
            return true;
        }
        return false;
    }

    private void saveUnitType(Config.UnitType unitType) {
        // Both branches end with the field set to the new unit, so every call simply stores
        // unitType.
        if (this.unitType == null) {
            this.unitType = unitType;
        } else {
            if (!this.unitType.equals(unitType)) {
                this.unitType = unitType;
            }
        }
    }

    public void reset() {
        // This reseeds the zero point and clears isAdded, so the next reading removes that point
        // again.
        mSeries.clear();
        mSeries.add(System.currentTimeMillis(), 0);
        isAdded = false;
        view.repaint();
    }

    /**
     * Returns the same series object that setDatas and reset change, not a copy.
     */
    public TimeSeries getSeries() {
        return mSeries;
    }
}
