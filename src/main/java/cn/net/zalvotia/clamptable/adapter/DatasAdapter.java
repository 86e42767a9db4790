/*
 * Backs a list with the caller's BleData readings, one row per element. getView inflates
 * item_datas only when no recycled row is offered and keeps its three TextViews in a ViewHolder
 * stored as the row's tag, so later binds only set the value, unit and time texts.
 */
package cn.net.zalvotia.clamptable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptablelibrary.entity.BleData;

import java.util.ArrayList;

/**
 * The data page's rows: value, unit and time of each reading.
 */
public class DatasAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Held by reference, not copied, so the rows follow the caller's list once the adapter is told
	 * the data changed.
	 */
	private final ArrayList<BleData> datas;

	public DatasAdapter(Context context, ArrayList<BleData> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public BleData getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order and shift when readings are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_datas, parent, false);
			holder = new ViewHolder();
			holder.tv_value = convertView.findViewById(R.id.tv_value);
			holder.tv_type = convertView.findViewById(R.id.tv_type);
			holder.tv_time = convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			// Relies on every recycled row having come from the branch above, which is the only
			// place a tag is set.
			holder = (ViewHolder) convertView.getTag();
		}
		BleData data = datas.get(position);
		holder.tv_value.setText(data.getValue());
		holder.tv_type.setText(data.getType());
		holder.tv_time.setText(data.getTime());
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_value;
		TextView tv_type;
		TextView tv_time;
	}
}
