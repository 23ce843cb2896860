/*
 * Builds a tabbed product menu for one delivery organization. setData stores the organization and
 * an optional category to open first. createView inflates the layout and, when an organization is
 * set, lets initTabs turn its category tree into pager pages. A top-level category with no
 * children, and each child of one that has children, becomes one MenuProductPageFragment page in
 * tree order, and the tab strip mirrors those pages. Selecting a tab calls onSelect on the
 * matching page, and the basket opens from the shopping-bag item or the right indicator, but only
 * when the global basket has items.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo.data.Basket;
import ru.cymevo.data.DeliveryOrganization;
import ru.cymevo.data.ProductCategory;
import ru.cymevo.utils.GlobalContext;
import ru.beldelix.CustomPager;

public class DeliveryOrganizationMenuProducts extends BaseFragment {
    public static final String NAME = "DeliveryOrganizationMenuProducts";

    /**
     * Both are set by setData, which has to run before the view is created; with no organization
     * createView returns the layout with no tabs or pages.
     */
    private DeliveryOrganization deliveryOrganization;
    private ProductCategory initCategory;
    private ViewPager viewPager;

    /**
     * Stays null until initTabs runs, which is why selectFragment checks it.
     */
    private PagerAdapter adapter = null;
    public CharSequence getTitle() {
        return deliveryOrganization!=null?deliveryOrganization.title:null;
    }

    public void setData(DeliveryOrganization deliveryOrganization, ProductCategory initCategory) {
        this.deliveryOrganization = deliveryOrganization;
        this.initCategory = initCategory;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When saveView is set and a pager and adapter exist from an earlier view, the adapter's
        // current position is reset before the base class builds or returns the view.
        if(saveView && viewPager!=null && adapter!=null){
            adapter.resetCurrentPosition();
        }
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.delivery_organization_menu_products,container,false);
        if(deliveryOrganization!=null)initTabs(view);
        return view;
    }

    @Override
    public void onFragmentRestoredFromBackStack() {

    }

    /**
     * Looks up the page at pos and calls its onSelect; does nothing before initTabs has made the
     * adapter. The cast holds because addProductCategoryFragment is the only place this file adds
     * pages.
     */
    void selectFragment(int pos) {
        if(adapter!=null) {
            MenuProductPageFragment f = (MenuProductPageFragment) adapter.getItem(pos);
            if (f != null) {
                f.onSelect();
            }
        }
    }

    private void initTabs(View v) {
        TabLayout tabLayout = (TabLayout)v.findViewById(R.id.tabs);
        adapter = new PagerAdapter(getChildFragmentManager());

        // index counts pages added so far, and pos records the page of initCategory. Example: A
        // (no children), then B with children B1 and B2, and initCategory B2 gives pages A=0,
        // B.B1=1, B.B2=2, so pos=2.
        int pos = 0;
        int index = 0;

        ArrayList<ProductCategory> cats;
        if((cats = deliveryOrganization.productCategories)!=null) {
            for (ProductCategory cat : cats) {
                // A match on a parent with children gives its first child's page, because index
                // has not advanced yet; in the example, initCategory B gives pos=1. A later match
                // overwrites an earlier one.
                if(initCategory!=null && initCategory.id == cat.id)pos = index;
                ArrayList<ProductCategory> ccats = cat.children;
                if(ccats==null || ccats.isEmpty()){
                    addProductCategoryFragment(adapter,cat,cat.title);
                    index++;
                    continue;
                }

                // Subcategories get a page each, titled "<parent>.<child>"
                String prefix = cat.title!=null&&cat.title.length()!=0?cat.title+".":"";
                for(ProductCategory ccat:ccats){
                    if(initCategory!=null && initCategory.id == ccat.id)pos = index;
                    // A null or empty parent title gives no prefix, so the child title stands
                    // alone; a null child title yields an empty tab title.
                    addProductCategoryFragment(adapter,ccat,ccat.title!=null?prefix+ccat.title:"");
                    index++;
                }
            }
        }

        viewPager = (ViewPager) v.findViewById(R.id.pager);

        // The offscreen limit equals the page count, so the pager keeps every page alive rather
        // than destroying pages on swipes.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);
        ((CustomPager)viewPager).enableCustomScroller();
        // This creates one tab per adapter page, so the custom-view loop must come after it; index
        // is reused to hold the tab count.
        tabLayout.setupWithViewPager(viewPager);

        index = tabLayout.getTabCount();
        for(int i = 0;i<index;i++){
            tabLayout.getTabAt(i).setCustomView(R.layout.delivery_org_menu_product_tab);
        }

        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        tabLayout.addOnTabSelectedListener(tabListener);

        // A positive pos selects that tab, which fires the listener and so selectFragment. Tab 0
        // is already current after setup, so its page is notified directly.
        if(pos>0 && pos<tabLayout.getTabCount()){
            TabLayout.Tab tab = tabLayout.getTabAt(pos);
            if(tab!=null){
                tab.select();
            }
        }else if(pos==0){
            selectFragment(0);
        }
    }

    /**
     * Pages are appended in call order, and that order is the tab order.
     */
    private void addProductCategoryFragment(PagerAdapter adapter,ProductCategory cat,String title) {
        MenuProductPageFragment f = new MenuProductPageFragment();
        f.setData(deliveryOrganization,cat,title);
        adapter.addFragment(f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        beforeCreateOptionsMenu(menu);
        // Any items already in the menu are dropped and replaced by the product_page menu.
        menu.clear();
        menuInflater.inflate(R.menu.product_page, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onRightIndicatorClick(View v) {
        // The view stays disabled while openBasket runs synchronously, so repeated taps cannot
        // open the basket twice.
        v.setEnabled(false);
        openBasket();
        v.setEnabled(true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.shopping_bag == item.getItemId()) {
            openBasket();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when the root data has no basket or the basket is empty.
     */
    private void openBasket(){
        Basket basket = GlobalContext.getRootData().basket;
        if(basket==null)return;
        if(basket.isEmpty())return;

        DeliveryBasketFragment fragment = new DeliveryBasketFragment();
        openDetailFragment(fragment, "DeliveryBasketFragment");
    }
}
