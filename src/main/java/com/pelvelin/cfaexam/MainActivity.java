/*
 * Hosts a three-page ViewPager of question, chapter and about fragments, kept in step with a
 * bottom navigation bar in both directions. Choosing a tab moves the pager; moving the pager
 * selects the matching tab and calls onResume on the fragment now shown. Leaving takes two back
 * presses within two seconds: the first shows a toast and sets a flag, which a delayed task
 * clears. On creation it checks runtime permissions through PermissionHelper and forwards the
 * permission and activity results back to it.
 */
package com.pelvelin.cfaexam;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvelin.cfaexam.about.AboutFragment;
import com.pelvelin.cfaexam.about.ChapterFragment;
import com.pelvelin.cfaexam.about.QuestionFragment;
import com.pelvelin.cfaexam.fragment.recycleview.TitledFragmentAdapter;
import com.pelvelin.cfaexam.util.PermissionHelper;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate and added as page 0 of the pager.
     */
    public QuestionFragment cfaFragment = null;
    public ViewPager viewPager;
    private Handler handler = new Handler();
    /**
     * True for 2000 ms after a first back press; a second press while it is set closes the
     * activity.
     */
    private boolean exitPending;
    private Toast exitToast = null;
    /**
     * Clears the pending exit. It is posted in onBackPressed and removed in onDestroy.
     */
    private final Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };
    public BottomNavigationView bottomNavigation;


    private PermissionHelper permissionHelper;

    private void initPermissions() {
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                onPermissionsGranted();
            }
        });

        // Before Android 6.0 (M), permissions are granted at install, so the app proceeds without
        // a runtime request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionHelper.hasAllPermissions()) {
            onPermissionsGranted();
        } else {
            permissionHelper.requestPermissions();
        }
    }

    public static void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager inputMethodManager = ((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE));
        View view = activity.getCurrentFocus();
        // Falls back to a new View when nothing has focus, so getWindowToken is never called on
        // null.
        inputMethodManager.hideSoftInputFromWindow(((view == null ? new View(activity) : view).getWindowToken()), 0);
    }

    /**
     * Has no body, so a grant triggers nothing further here.
     */
    private void onPermissionsGranted() {
    }

    public void selectHomeTab() {
        // Selecting through the bar fires navigationListener, which moves the pager to page 0.
        bottomNavigation.setSelectedItemId(R.id.navigation_home);
        hideKeyboard(this);
    }

    public void selectChapterTab() {
        bottomNavigation.setSelectedItemId(R.id.navigation_chapter);
        hideKeyboard(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to the helper, whatever its request code.
        permissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (this.exitPending) {
            // exitToast is non-null here, because exitPending is only set after the toast is
            // created.
            this.exitToast.cancel();
            super.onBackPressed();
            return;
        }
        this.exitToast = Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u79bb\u5f00\u6b64APP", Toast.LENGTH_SHORT);
        this.exitToast.show();
        this.exitPending = true;
        // For example, a press at 0 s arms the exit, and another at 1.5 s leaves. By 2.5 s the
        // reset has run, so a press then shows the toast again.
        this.handler.postDelayed(this.exitResetTask, 2000);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // Item IDs map to pages 0, 1 and 2. An unknown ID leaves the pager where it is
                    // but still returns true, so the item shows as selected.
                    switch (item.getItemId()) {
                        case R.id.navigation_home:
                            viewPager.setCurrentItem(0);
                            break;
                        case R.id.navigation_chapter:
                            viewPager.setCurrentItem(1);
                            break;
                        case R.id.navigation_about:
                            viewPager.setCurrentItem(2);
                            break;
                        default:
                    }
                    return true;
                }
            };


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        cfaFragment = new QuestionFragment();
        viewPager = findViewById(R.id.topfragment_container);
        final TitledFragmentAdapter titledFragmentAdapter = new TitledFragmentAdapter(getSupportFragmentManager());
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomnavigation);

        titledFragmentAdapter.addFragment(this.cfaFragment, "cfa");
        titledFragmentAdapter.addFragment(new ChapterFragment(), "other");
        titledFragmentAdapter.addFragment(new AboutFragment(), "about");
        bottomNavigationView.setVisibility(View.VISIBLE);

        this.viewPager.setAdapter(titledFragmentAdapter);
        // A limit of 5 exceeds the three pages, so all fragments stay alive while paging.
        this.viewPager.setOffscreenPageLimit(5);
        this.viewPager.setCurrentItem(0);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        // Selecting the item also fires navigationListener, which asks the pager
                        // for the page it is already on.
                        bottomNavigation.setSelectedItemId(R.id.navigation_home);
                        hideKeyboard(MainActivity.this);
                        break;
                    case 1:
                        bottomNavigation.setSelectedItemId(R.id.navigation_chapter);
                        break;
                    case 2:
                        bottomNavigation.setSelectedItemId(R.id.navigation_about);
                        break;
                    // Unknown positions return before onResume() is called.
                    default:
                        return;
                }
                // The live page: after recreation the pager holds the restored fragments, not those
                // added in onCreate.
                getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.topfragment_container + ":" + position).onResume();

            }
        });


        // This is the same view as the local bottomNavigationView. The field must be set before a
        // page change or the tab helpers use it.
        this.bottomNavigation = findViewById(R.id.bottomnavigation);
        this.bottomNavigation.setOnNavigationItemSelectedListener(this.navigationListener);


        // Make sure permission is accquired before continue.
        initPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending reset so that it cannot run after the activity is gone.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.exitResetTask);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results go to the helper, whose grant callback was set in initPermissions.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.viewPager.getCurrentItem() == 0) {
            // Keeps the keyboard closed when returning to the first page.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
