/*
 * Binds a list of LocationPedoBean entries to rows that show a step count, a time range and a
 * stay-or-walk icon. getView reuses rows through a ViewHolder stored as the view tag. The two view
 * types keep the first row, whose connector is hidden, apart from the other rows. Tapping a row's
 * icon opens MapActivity with the whole list, the row index and the row's state.
 */
package com.garvefen.mobipower.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.MapActivity;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.util.Utils;

import java.util.ArrayList;

public class PathAdapter extends BaseAdapter {

	protected Context mcontext;

	protected ArrayList<LocationPedoBean> list;

	public PathAdapter(Context context, ArrayList<LocationPedoBean> alist) {
		this.mcontext = context;
		this.list = alist;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view asks this adapter for no items.
		return list != null ? list.size() : 0;
	}

	@Override
	public LocationPedoBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The first row hides its connector, so it is never recycled for another row.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	class ViewHolder {
		public TextView starttime;
		public TextView distance;
		public TextView content;
		public TextView distance_tv;
		public TextView type_tv;
		public ImageView sporttype;
		public int state;
		public String mdistance;

		/**
		 * Looks up each child view once per inflated row, so rebinding a recycled row skips
		 * findViewById.
		 */
		private ViewHolder(View convertView) {
			super();
			starttime = (TextView) convertView
					.findViewById(R.id.time);
			distance = (TextView) convertView.findViewById(R.id.distance);
			content = (TextView) convertView.findViewById(R.id.content);
			distance_tv = (TextView) convertView
					.findViewById(R.id.distance_tv);
			type_tv = (TextView) convertView.findViewById(R.id.type_tv);
			sporttype = (ImageView) convertView.findViewById(R.id.type);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mcontext, R.layout.path_listview_item,
					null);
			holder = new ViewHolder(convertView);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Nothing sets right_liner visible again, which is why row 0 needs a view type of its own.
		if (position == 0) {
			convertView.findViewById(R.id.right_liner).setVisibility(View.GONE);
		}

		final LocationPedoBean info = list.get(position);

		int state = info.getState();
		holder.state = state;
		holder.sporttype.setTag(state);
		holder.sporttype
				.setImageResource(R.drawable.walk);

		holder.distance.setTextColor(mcontext.getResources().getColor(R.color.calorie_number_color));

		holder.distance.setText(info.getStep() + "");
		holder.type_tv.setText("已步行");
		holder.distance_tv.setText("步~");
		if ((Integer) holder.sporttype.getTag() == holder.state) {
			// State 0 shows the stay text and icon; any other state shows the walking text and
			// icon.
			if (state == 0) {
				holder.content.setText("留步欣赏~");
				holder.sporttype
						.setImageResource(R.drawable.selector_stay);
			} else {

				holder.content.setText("多走一步，健康随你！");
				holder.sporttype
						.setImageResource(R.drawable.selector_walk);
			}
		}

		// Every row but the last shows the next entry's time, a dash, then this entry's time. The
		// last row has no next entry, so it shows only its own time.
		if (position < getCount() - 1) {
			holder.starttime.setText(
					Utils.formatHourPointTime(getItem(
							position + 1).getTime())
							+ "-"
							+ Utils.formatHourPointTime(info.getTime()));
		} else {
			holder.starttime.setText(Utils.formatHourPointTime(info.getTime()));
		}

		// A new listener is set on every bind, so a recycled row opens the map for its current
		// position and not the one it was first built for. The state comes from the holder, which
		// was just set to this entry's state.
		holder.sporttype.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				// The list is stored as a Serializable, so its LocationPedoBean entries must
				// serialize as well when the bundle is marshalled.
				b.putSerializable("list", list);
				b.putInt("index", position);
				b.putInt("state", holder.state);
				Intent intent = new Intent(mcontext, MapActivity.class);
				intent.putExtras(b);
				mcontext.startActivity(intent);
			}
		});
		return convertView;
	}
}
