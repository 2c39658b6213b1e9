/*
 * Starts an app page the way a launcher would and renders its screen as text, so a single page can
 * be run from the command line or reused by other tests. start finds the page among the package's
 * LAUNCHER activities, builds it with Robolectric and lets the Host settle before returning the
 * controller. describe then lays out the recycler at a fixed size and prints the title, the rows,
 * the current track line and the visible controls. The page comes from the page system property
 * and defaults to Audio152792.
 */
package com.beldatec.suara.hobby;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start runner: starts a page from its LAUNCHER entry in Robolectric, plays the host's part
 * and prints what the page shows. mvn -q test -Dtest=StartPage -Dpage=Audio152792
 */
@RunWith(RobolectricTestRunner.class)
public class StartPage {

    /** Starts the launcher entry of the page, the host running its services until it is quiet */
    static ActivityController<? extends Activity> start(String page, Intent extras) throws ClassNotFoundException {
        // Only this app's MAIN and LAUNCHER activities are searched, so a page can be started here
        // only if its manifest entry carries both.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matches on the class-name suffix after a dot, so Audio152792 matches
            // com.beldatec.suara.hobby.Audio152792 but not a class whose name merely ends in those
            // characters.
            if (entry.activityInfo.name.endsWith("." + page)) {
                // Copies the launcher action and category into an explicit intent and adds any
                // caller extras on top.
                Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
                if (extras != null) intent.putExtras(extras);
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup();
                Host.get().settle();
                return controller;
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + page);
    }

    /** What the page shows */
    static String describe(Activity page) {
        StringBuilder out = new StringBuilder("Title: ").append(page.getTitle()).append('\n');
        RecyclerView rows = page.findViewById(R.id.recycler);
        // The recycler is measured and laid out at a fixed 1080 by 1920 so it has child rows to
        // read; only rows bound within that area are printed.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row must be a ViewGroup whose children are all TextViews; any other child type
            // throws ClassCastException.
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            out.append("Row ").append(i + 1).append(':');
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView text = (TextView) row.getChildAt(j);
                if (text.getVisibility() == View.VISIBLE) out.append(" | ").append(text.getText());
            }
            out.append('\n');
        }
        out.append("Track: ").append(((TextView) page.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) page.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) page.findViewById(R.id.time_total)).getText()).append('\n');
        out.append("Controls:");
        // Each visible control is printed by its resource entry name, for example play or
        // play(disabled); hidden controls are left out.
        for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            View view = page.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                out.append(' ').append(page.getResources().getResourceEntryName(id)).append(view.isEnabled() ? "" : "(disabled)");
            }
        }
        return out.append('\n').toString();
    }

    @Test
    public void start() throws Exception {
        System.out.print(describe(start(System.getProperty("page", "Audio152792"), null).get()));
    }
}
