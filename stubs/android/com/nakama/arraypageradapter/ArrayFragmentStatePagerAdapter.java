// Stand-in for ArrayPagerAdapter's ArrayFragmentStatePagerAdapter (not served by any registry): a
// FragmentStatePagerAdapter over a list of items; subclasses make each page's fragment from its item.
package com.nakama.arraypageradapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ArrayFragmentStatePagerAdapter<T> extends FragmentStatePagerAdapter {
    private final List<T> items = new ArrayList<>();

    public ArrayFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment getFragment(T item, int position);

    public void addAll(Collection<? extends T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(items.get(position), position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Pages are rebuilt after every change, so removed or moved items never show a stale page. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
