/*
 * The app's start under Robolectric (the README's start command runs it): the launcher opens the
 * app, the user allows Bluetooth, the meter stand-in is in range and sends readings, Start is
 * tapped, and after some seconds each page prints what it shows.
 */
package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.MainActivity;
import cn.net.zalvotia.clamptable.views.GaugeChartView;
import cn.net.zalvotia.clamptable.views.SplineChartView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		quietBroadcastLog();
		Phone phone = new Phone();
		new Meter(phone.adapter, "A4:C1:38:5B:20:01", Arrays.asList(
				Meter.frame("229.8", "AUTO", "AC", "V"),
				Meter.frame("230.5", "AUTO", "AC", "V"),
				Meter.frame("231.2", "AUTO", "AC", "V"),
				Meter.frame("230.1", "AUTO", "AC", "V"),
				Meter.frame("228.6", "AUTO", "AC", "V", "BATTERY")), 300);

		MainActivity main = phone.launch();
		System.out.println("== splash done, main screen open: " + main.getClass().getSimpleName());
		System.out.println("Bluetooth permission request answered: " + phone.allowPermissions(main));
		phone.idle(Duration.ofSeconds(2));

		main.findViewById(R.id.rv_start).performClick();
		phone.idle(Duration.ofSeconds(6));

		for (int tab : new int[]{R.id.rb_home_page, R.id.rb_data, R.id.rb_graph, R.id.rb_setting}) {
			main.findViewById(tab).performClick();
			phone.idle(Duration.ofMillis(500));
			printPage(main, tab);
		}
	}

	/**
	 * Robolectric 4.18.1 writes a line to stderr for every broadcast; the start leaves them out.
	 */
	private static void quietBroadcastLog() {
		PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();

			@Override
			public void write(int b) {
				line.append((char) b);
				if (b == '\n') {
					if (!line.toString().startsWith("Intent = ")) {
						err.print(line);
					}
					line.setLength(0);
				}
			}
		}, true));
	}

	private static void printPage(Activity main, int tab) {
		System.out.println();
		System.out.println("== " + text(main.findViewById(tab)) + " page, title \"" + text(main.findViewById(R.id.tv_title))
				+ "\", Save button " + (main.findViewById(R.id.rv_title_right).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		if (tab == R.id.rb_home_page) {
			System.out.println("reading: " + text(main.findViewById(R.id.tv_show_data)));
			System.out.println("lit indicators: " + litIndicators(main.findViewById(R.id.gauge_chart_view).getRootView()));
			GaugeChartView gauge = main.findViewById(R.id.gauge_chart_view);
			System.out.println("gauge: full scale " + gauge.getFullScale() + ", needle at " + gauge.getRatio());
			System.out.println("max " + text(main.findViewById(R.id.tv_max)) + " at " + text(main.findViewById(R.id.tv_max_time))
					+ ", average " + text(main.findViewById(R.id.tv_average))
					+ ", min " + text(main.findViewById(R.id.tv_min)) + " at " + text(main.findViewById(R.id.tv_min_time)));
			System.out.println("Start " + enabled(main.findViewById(R.id.rv_start)) + ", Stop " + enabled(main.findViewById(R.id.rv_stop)));
		} else if (tab == R.id.rb_data) {
			printRows(main.findViewById(R.id.lv_show_data));
		} else if (tab == R.id.rb_graph) {
			System.out.println("graph points: " + SplineChartView.mInstance.getSeries().getItemCount());
		} else {
			printRows(main.findViewById(R.id.lv_settings));
		}
	}

	private static void printRows(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("row " + (i + 1) + ": " + String.join(" | ", texts(row)));
		}
	}

	private static List<String> texts(View view) {
		List<String> result = new ArrayList<>();
		if (view instanceof TextView) {
			result.add(text(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result;
	}

	private static List<String> litIndicators(View view) {
		List<String> lit = new ArrayList<>();
		if (view instanceof CheckBox) {
			if (((CheckBox) view).isChecked()) {
				lit.add(text(view));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lit.addAll(litIndicators(((ViewGroup) view).getChildAt(i)));
			}
		}
		return lit;
	}

	private static String text(View view) {
		return String.valueOf(((TextView) view).getText());
	}

	private static String enabled(View view) {
		return view.isEnabled() ? "enabled" : "disabled";
	}
}
