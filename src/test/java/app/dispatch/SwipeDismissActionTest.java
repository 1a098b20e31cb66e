/*
 * Builds a TaskDispatcher from a SwipeDismissBehavior and runs perform on a laid-out view. It
 * checks that the call returns true, that the view slides right by its full width, that it becomes
 * fully transparent, and that the behavior's dismiss listener receives the view exactly once.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.pelverex.ai.jobs.AppRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The accessibility dismiss action on a swipe-dismissable view. */
@RunWith(AppRunner.class)
public class SwipeDismissActionTest {

    @Test
    public void theDismissActionMovesAndHidesTheViewAndTellsTheDismissListener() {
        SwipeDismissBehavior<View> behavior = new SwipeDismissBehavior<>();
        List<View> dismissed = new ArrayList<>();
        behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                dismissed.add(view);
            }

            @Override
            public void onDragStateChanged(int state) {
            }
        });
        View view = new View(RuntimeEnvironment.getApplication());
        // Laid out 300 px wide at left 0, so after the dismiss its left edge is expected at 300,
        // one width to the right.
        view.layout(0, 0, 300, 100);
        assertTrue(new TaskDispatcher(behavior, 0).perform(view));
        assertEquals(300, view.getLeft());
        assertEquals(0f, view.getAlpha(), 0f);
        assertEquals(List.of(view), dismissed);
    }
}
