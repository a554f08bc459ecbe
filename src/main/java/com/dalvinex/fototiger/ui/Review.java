/*
 * Holds AppAdapter, which fills a list or spinner with ResolveInfo entries and shows each app's
 * label rather than the entry's toString text.
 */
package com.dalvinex.fototiger.ui;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class Review {
	/**
	 * Lists apps by their labels.
	 */
	public static class AppAdapter extends ArrayAdapter<ResolveInfo> {
		public AppAdapter(Context context, int resource, List<ResolveInfo> apps) {
			super(context, resource, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both the closed spinner view and its dropdown rows go through setLabel, so both show
			// labels.
			return setLabel(super.getView(position, convertView, parent), position);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return setLabel(super.getDropDownView(position, convertView, parent), position);
		}

		/**
		 * The row built by ArrayAdapter from the given resource must itself be a TextView, or the
		 * cast fails.
		 */
		private View setLabel(View view, int position) {
			((TextView) view).setText(getItem(position).loadLabel(getContext().getPackageManager()));
			return view;
		}
	}
}
