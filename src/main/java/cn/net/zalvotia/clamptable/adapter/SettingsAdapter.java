/*
 * Fills a list from a string array, one row per entry. Each row's RippleView reports the row's
 * position to the OnAnimCompleteListener when its ripple animation finishes, so the tap is acted
 * on after the animation, not at the touch.
 */
package cn.net.zalvotia.clamptable.adapter;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.impl.OnAnimCompleteListener;

/**
 * The settings rows; a tapped row plays its ripple, then reports its position.
 */
public class SettingsAdapter extends BaseAdapter {

	private final Context context;
	private final String[] items;
	private final OnAnimCompleteListener listener;

	public SettingsAdapter(Context context, String[] items, OnAnimCompleteListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_settings, parent, false);
		}
		// Recycled rows are reused, but both views are looked up again on every bind, as no holder
		// is kept.
		TextView tv_setting_item = convertView.findViewById(R.id.tv_setting_item);
		tv_setting_item.setText(items[position]);
		RippleView rv_setting_item = convertView.findViewById(R.id.rv_setting_item);
		// The listener is replaced on every bind, so a recycled row reports the position it now
		// shows, not the one it was built for.
		rv_setting_item.setOnRippleCompleteListener(rippleView -> listener.OnAnimComplete(position));
		return convertView;
	}
}
