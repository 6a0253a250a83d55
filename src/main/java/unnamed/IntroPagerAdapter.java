/*
 * Serves three intro layouts to a ViewPager, inflating each page when it is asked for and using
 * the page view itself as the key object.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Qualavio.controlcenter.R;

/**
 * The intro's pages, one layout each.
 */
public class IntroPagerAdapter extends PagerAdapter {
    public int[] pages = {R.layout.intro_page1, R.layout.intro_page2, R.layout.intro_page3};
    private LayoutInflater inflater;

    public IntroPagerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view, so an identity check pairs each view with its
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(pages[position], container, false);
        // The view is inflated without being attached, so the adapter has to add it before
        // returning it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added.
        container.removeView((View) object);
    }
}
