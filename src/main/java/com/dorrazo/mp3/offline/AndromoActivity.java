package com.dorrazo.mp3.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar and hands its colours to
 * the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Tells whether Up can lead anywhere: true when one of the classes named by the activity's
     * getParentClassNamesArray is an activity declared in the manifest.
     */
    public static class ActivityChecker {
        // The navigation style ("material") does not change the answer; only the parents do.
        public boolean check(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String parent : parents) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Ads load once the screen is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflates are there to be coloured. The
     * foreground is the title colour of the toolbar's theme; -1 stands for a background that is
     * not a plain colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable drawable = toolbar.getBackground();
            int background = drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : -1;
            onToolbarSwatchReady(background, ThemeUtils.getPrimaryColor(toolbar.getContext()));
        }
    }

    /**
     * The title shows in the toolbar once it is the action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by a subclass once it has inflated its menu; with tintIcons the item icons take the
     * toolbar's title colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons && toolbar != null) {
            int color = ThemeUtils.getPrimaryColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Loads the screen's ads after it has been created.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);
}
