/*
 * Lists saved creations from the external "WEDDING CARD MAKER" folder in three tabs, Square,
 * Vertical and Horizontal, each backed by its own fragment. No pages are built until storage
 * permission is granted, through either the requestPermission callback or
 * onRequestPermissionsResult; both call refreshPages, which creates a fresh adapter and then opens
 * the first tab whose file list is not empty. selectedTab follows the tab listener so
 * onBackPressed can ask the visible fragment to leave delete mode before the activity closes. The
 * visible tab survives recreation through the POSITION key.
 */
package quanero.apps.weddingcardmaker;

import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FilenameFilter;

import quanero.apps.weddingcardmaker.creations.HorizontalCreationsFragment;
import quanero.apps.weddingcardmaker.creations.SquareCreationsFragment;
import quanero.apps.weddingcardmaker.creations.VerticalCreationsFragment;
import quanero.apps.weddingcardmaker.permissions.StoragePermissionHelper;

public class FinalCreationsActivity extends AppCompatActivity
{

    /**
     * Bundle key for the visible tab, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static String positionKey="POSITION";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Null until permission is granted and setupPages runs; onBackPressed checks for that.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * Index of the tab last reported by onTabSelected: 0 Square, 1 Vertical, 2 Horizontal,
     * matching the order setupPages adds fragments, which the casts in onBackPressed rely on.
     */
    private int selectedTab=0;

    /**
     * Runs after setupPages, while the pager sits on page 0. Example: no square files and three
     * vertical ones moves to page 1; none of either and two horizontal ones moves to page 2; all
     * three empty stays on page 0.
     */
    private void selectFirstAvailablePage()
    {
        try
        {
            File file=new File(Environment.getExternalStorageDirectory().toString()+"/WEDDING CARD MAKER");
            // Creates the folder if absent so list() below has a directory to read; a null square
            // list leaves the page unchanged.
            file.mkdirs();

            // square
            FilenameFilter squareFilenameFilter = (directory, name) ->
                    (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) &&
                            name.contains("square_");

            // vertical

            FilenameFilter verticalFilenameFilter = (directory, name) ->
                    (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) &&
                            name.contains("vertical_");
            // horizontal

            FilenameFilter horizontalFilenameFilter = (directory, name) ->
                    (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) &&
                            name.contains("horizontal_");

            String[] squarelist=file.list(squareFilenameFilter);
            String[] verticallist=file.list(verticalFilenameFilter);
            String[] horizontallist=file.list(horizontalFilenameFilter);
            if(squarelist!=null && squarelist.length==0)
            {
                if(verticallist!=null && verticallist.length==0)
                {
                    if(horizontallist!=null && horizontallist.length!=0)
                    {
                        viewPager.setCurrentItem(2);
                    }

                }
                else {
                    // Reached when the vertical list is non-empty or null.
                    viewPager.setCurrentItem(1);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void refreshPages()
    {
        // Order matters: the pages must exist before one can be selected.
        setupPages(viewPager);
        selectFirstAvailablePage();
    }
    private void setupPages(ViewPager viewPager)
    {
        try
        {

            // Each call replaces the previous adapter and fragments with new ones; getItem indexes
            // follow the add order below.
            pagerAdapter=new TabPagerAdapter(getSupportFragmentManager());
            SquareCreationsFragment squareCreationsFragment = SquareCreationsFragment.newInstance();
            VerticalCreationsFragment verticalCreationsFragment = VerticalCreationsFragment.newInstance();
            HorizontalCreationsFragment horizontalCreationsFragment = HorizontalCreationsFragment.newInstance();
            pagerAdapter.addFragment(squareCreationsFragment, "Square");
            pagerAdapter.addFragment(verticalCreationsFragment, "Vertical");
            pagerAdapter.addFragment(horizontalCreationsFragment, "Horizontal");
            viewPager.setAdapter(pagerAdapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        try
        {

            // Each fragment returns true when there is no delete mode to leave. Only then does
            // back close the activity, so the first back press exits delete mode instead.
            // If permission was never granted, pagerAdapter is null and there is no delete mode.
            if(pagerAdapter==null)
            {
                super.onBackPressed();
            }
            else if(selectedTab==0)
            {
                SquareCreationsFragment squareCreationsFragment=(SquareCreationsFragment)pagerAdapter.getItem(0);
                if(squareCreationsFragment.exitDeleteMode())
                {
                    super.onBackPressed();
                }
            }
            else if(selectedTab==1){
                VerticalCreationsFragment verticalCreationsFragment=(VerticalCreationsFragment)pagerAdapter.getItem(1);
                if(verticalCreationsFragment.exitDeleteMode()){
                    super.onBackPressed();
                }
            }

            else
            {
                HorizontalCreationsFragment horizontalCreationsFragment=(HorizontalCreationsFragment)pagerAdapter.getItem(2);
                if (horizontalCreationsFragment.exitDeleteMode()) {
                    super.onBackPressed();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_creations);
        try
        {
            Toolbar toolbar=findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            if(getSupportActionBar()!=null)
            {
                getSupportActionBar().setTitle(getString(R.string.my_creations));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            }
            toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.white_color));

            viewPager=findViewById(R.id.creation_view_pager);
            tabLayout=findViewById(R.id.tabs_all);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectedTab=tab.getPosition();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {

                }
            });

            // The callback builds the pages; until it runs, or if permission is refused, the pager
            // has no adapter.
            StoragePermissionHelper.requestPermission(this,()->{
                refreshPages();
            });


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();


        if (id == android.R.id.home)
        {
            // The toolbar up arrow closes the activity directly, without the delete-mode check
            // onBackPressed makes.
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // A grant reported here also triggers refreshPages; the type-specific callback does
        // nothing.
        StoragePermissionHelper.onRequestPermissionsResult(this,requestCode,permissions,grantResults,new StoragePermissionHelper.PermissionListener() {
            @Override
            public void onRequestGranted() {
                refreshPages();
            }

            @Override
            public void onPermissionGranted(StoragePermissionHelper.PermissionType type)
            {

            }

        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (viewPager != null)
        {
            // A missing key reads as 0, the Square tab; without a pager nothing is restored.
            viewPager.setCurrentItem(savedInstanceState.getInt(positionKey));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The tab layout's selected position is what onRestoreInstanceState later sets as the
        // pager page.
        outState.putInt(positionKey, tabLayout.getSelectedTabPosition());
    }

}
