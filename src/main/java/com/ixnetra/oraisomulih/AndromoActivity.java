/*
 * Shared screen behaviour. onCreate asks the subclass for its layout, installs that layout's
 * toolbar, and shows the Up arrow only when a parent screen can be found. The Up item later
 * searches the same list of parent class names to start that screen. isParentReachable and
 * onOptionsItemSelected both go through findParentClass, so the arrow appears exactly when tapping
 * it leads somewhere. The other hooks return fixed defaults that a screen may override.
 */
package com.ixnetra.oraisomulih;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its layout, then installs the layout's
 * toolbar as the action bar, with Up shown only when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, because findViewById searches
        // only the content view set here.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The arrow follows the same class search that the Up handler runs, so it never
                // shows without a target.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Sets the screen's layout. It runs from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * The app's screens bring a toolbar in their layouts.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each onCreate repeats the class search; ParentChecker.isReachable does not use the theme
     * string passed here.
     */
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    /**
     * Fully qualified class names of the screens that Up may lead to, first reachable one wins.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // The members below are answered by a screen for the app's analytics, window colouring and
    // header-image swatches. This app sends no analytics, takes its window colours from the theme
    // and shows no header image, so the base reads none of them and never produces a swatch; a
    // screen overrides them only to name itself.
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of failing.
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colour of -1 means the swatch has no such colour.
     */
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
    }

    /**
     * Called when the ad network becomes ready after the screen was created, so the screen can
     * load its banner then. The base holds no ad views of its own, so it has nothing to do here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends the screen's menu setup: the screen has inflated and trimmed its items, and showMenu
     * says whether they are to be shown. The base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The framework's default answer is true, so the result then follows showMenu; with
        // showMenu false the inflated items are not displayed.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Up returns to the parent screen, reusing it when it is already in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up (home) item is handled here. Any other item, or Up with no parent found,
        // falls through to the framework.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP closes the screens above an existing parent instance, and SINGLE_TOP
                // hands the intent to that instance instead of creating a new one. Without them Up
                // would stack a second copy of the parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // The current screen is finished explicitly, so it does not stay behind a parent
                // that was newly created.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first screen class named by getParentClassNamesArray that exists in the app, else null.
     */
    private static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        // A null array means there are no parents, and the method returns null.
        if (names != null) {
            for (String name : names) {
                try {
                    // With initialize set to false the class is loaded without running its static
                    // initializers, so probing a name has no side effects.
                    Class<?> parent = Class.forName(name, false, activity.getClassLoader());
                    // A name that resolves to a class that is not an Activity is skipped like a
                    // missing one, since startActivity could not open it.
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
        }
        return null;
    }

    /**
     * Holds no state; each isReachable call repeats the full class search.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent screens exists in the app. The theme names the
         * look the parent would open in; the app has a single theme, so it does not narrow the
         * search.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return findParentClass(activity) != null;
        }
    }
}
