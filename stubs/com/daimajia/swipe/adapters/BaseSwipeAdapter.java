/*
 * Replacement for the swipe library's list adapter base, which is not served here: a row view is
 * generated once and then filled for whichever position it shows.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        // Unlike the library's adapter, this one does no open-row tracking.
        fillValues(position, v);
        return v;
    }
}
