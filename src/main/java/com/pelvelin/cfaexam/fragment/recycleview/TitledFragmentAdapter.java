package com.pelvelin.cfaexam.fragment.recycleview;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.m;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TitledFragmentAdapter extends m {

    /**
     * Weak references, so this cache alone never keeps a fragment reachable. An entry is added in
     * f() and dropped in a() for the same position.
     */
    private final SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();



    public TitledFragmentAdapter(i fm) {
        super(fm);
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragmentCache.remove(position);
        super.a(container, position, object);
    }

    @Override
    public int c() {
        return fragments.size();
    }

    @Override
    public Object f(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.f(container, position);
        fragmentCache.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public Fragment m(int position) {
        return fragments.get(position);
    }

    /**
     * fragments and titles grow together, so one position indexes both lists; c() counts fragments
     * only.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }


}
