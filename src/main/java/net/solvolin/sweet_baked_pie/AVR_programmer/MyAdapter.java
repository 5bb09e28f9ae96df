/*
 * Feeds a fixed list of page views to a ViewPager. Each view itself is the page object:
 * instantiateItem attaches it to the container, destroyItem detaches it, and isViewFromObject
 * compares by identity. The page title is kept in the view's tag, so getPageTitle works only for
 * views added through addPage.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyAdapter extends PagerAdapter {
    //=====================================================

    private ArrayList<View> arrayList = null;

    //=====================================================

    //---------- constructor ----------
    public MyAdapter() {
        super();
        arrayList = new ArrayList<View>();
    }

    //=====================================================

    //---------- add page(view) ----------
    public void addPage(View page, String title) {
        // The tag is overwritten with the title, so the tag of a view added here cannot be used
        // for anything else.
        page.setTag(title);
        arrayList.add(page);
    }

    //=====================================================

    //---------- for PagerAdapter ----------
    @Override
    public int getCount() {
        return arrayList.size();
    }
    @Override
    public CharSequence getPageTitle(int pos) {
        return (String)arrayList.get(pos).getTag();
    }
    @Override
    public Object instantiateItem(ViewGroup parent, int pos) {
        debug("instantiateItem page=" + pos);
        View child = arrayList.get(pos);
        parent.addView(child);
        return child;
    }
    @Override
    public void destroyItem(ViewGroup parent, int pos, Object child) {
        debug("destroyItem page=" + pos);
        parent.removeView((View)child);
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    //=====================================================

    //---------- debug print ----------
    private void debug(String msg) {}
}
