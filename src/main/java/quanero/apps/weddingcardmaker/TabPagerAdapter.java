package quanero.apps.weddingcardmaker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.h;
import androidx.fragment.app.k;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter backed by two parallel lists. The fragment and the title at the same index form
 * one page.
 */
class TabPagerAdapter extends k {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    TabPagerAdapter(h fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public CharSequence e(int i) {
        return titles.get(i);
    }

    @Override
    public Fragment p(int i) {
        return fragments.get(i);
    }

    @Override
    public int c() {
        return fragments.size();
    }

    /**
     * Adds to both lists together so the indexes stay aligned.
     */
    void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
