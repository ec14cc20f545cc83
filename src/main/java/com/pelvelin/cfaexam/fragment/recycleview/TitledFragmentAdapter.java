package com.pelvelin.cfaexam.fragment.recycleview;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TitledFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Weak references, so this cache alone never keeps a fragment reachable. An entry is added in
     * instantiateItem() and dropped in destroyItem() for the same position.
     */
    private final SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();



    public TitledFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * fragments and titles grow together, so one position indexes both lists; getCount() counts fragments
     * only.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }


}
