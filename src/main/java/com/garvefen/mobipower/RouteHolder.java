/*
 * Binds a path list: it shows the ListView with a PathAdapter when entries exist, and the no-path
 * text otherwise. The list sits inside MySpringBackScrollView, so setListViewHeightBasedOnChildren
 * gives the ListView its full content height. It also stores the measured row height in
 * Constants.PATH_LISTVIEW_ITEM_HEIGHT, which the scroll view reads to snap to rows. The
 * constructor and updateData follow the same steps.
 */
package com.garvefen.mobipower;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvefen.mobipower.adapter.PathAdapter;
import com.garvefen.mobipower.bean.LocationPedoBean;
import com.garvefen.mobipower.util.Constants;

import java.util.ArrayList;

class RouteHolder {
	
	// 要展示的适配器
	PathAdapter pathAdapter;
	MySpringBackScrollView scrollView;
	// listview
	ListView listview;
	// 显示没有路线
	TextView noPath;

	public RouteHolder(Activity mActivity, View rootView, ArrayList<LocationPedoBean> list) {

		noPath = (TextView) rootView.findViewById(R.id.nopath);
		listview = (ListView) rootView.findViewById(R.id.pathlist);
		scrollView = (MySpringBackScrollView) rootView.findViewById(R.id.pathScrollView);
		mActivity.findViewById(R.id.sliding_scrollLayout);
		
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});

		// As in updateData, one entry is enough to show the list.
		if (list != null && list.size() > 0) {
			noPath.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			pathAdapter = new PathAdapter(mActivity, list);
			listview.setAdapter(pathAdapter);
			// 将listview放到scrollview中，所以listview的高度就是构造Item视图的大小，重要！
			setListViewHeightBasedOnChildren(listview);
			// Returns the scroll view to the top after a new list is shown.
			scrollView.smoothScrollTo(0, 0);
		} else {
			noPath.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
	}

	
	
	/**
	 * Builds a new adapter on each call rather than changing the old one.
	 */
	public void updateData(Activity mActivity, ArrayList<LocationPedoBean> list) {
		// 要判断是否某一天一条数据也没有，如果是，则提示
		if (list != null && list.size() > 0) {
			noPath.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			pathAdapter = new PathAdapter(mActivity, list);
			listview.setAdapter(pathAdapter);
			// 通知数据已更新
			pathAdapter.notifyDataSetChanged();
			// 将listview放到scrollview中，所以listview的高度就是构造Item视图的大小，重要！
			setListViewHeightBasedOnChildren(listview);
			scrollView.smoothScrollTo(0, 0);
		} else {
			noPath.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
	}
	
	/*
	 * 根据子项的高度设置listview的高度
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取适配器
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			// 测量一个子项，乘以项数得到所有的高度之和
			int totalHeight = 0; 
			View listItem;
			// Samples one row, the second when there are two or more, and treats every row as that
			// height; the adapter must be non-empty, which both callers ensure.
			if(listAdapter.getCount()>1){
				listItem = listAdapter.getView(1, null, listView);// 若有两个以上的 数据 则去 第二个数据把高度确定
			} else {
				listItem = listAdapter.getView(0, null, listView);// 若有一个数据 则去第一个数据确定高度
			}
			// 测量子项
			listItem.measure(0, 0);
			int itemHeigth = listItem.getMeasuredHeight();
			// A row that measures 0 does not overwrite the shared row height used for snapping.
			if(itemHeigth != 0){
				Constants.PATH_LISTVIEW_ITEM_HEIGHT = itemHeigth;
			}
			// 子项高度乘以项数
			totalHeight += listItem.getMeasuredHeight() * listAdapter.getCount(); 
			totalHeight += itemHeigth/3;//下面起到遮罩阴影作用的部分，定义居中
			// 处理布局 为ListView预备出合适的空间
			// 得到布局
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// 调整合适的高度，同时要处理分隔线上的高度
			params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
			// 设置参数
			listView.setLayoutParams(params);
		}
	}
}
