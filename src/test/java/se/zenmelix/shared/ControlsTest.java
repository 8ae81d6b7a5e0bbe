/*
 * Robolectric tests for two shared controls: a RotatorKnob is dragged with synthetic touch events
 * while its rotor angle and listener callbacks are checked, and an About panel is bound to four
 * TextViews. The About check relies on a fixed Android ID and on a boolean that shows or clears
 * the licence text.
 */
package se.zenmelix.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void rotatorKnobFollowsTheDragAndPercentage() {
		RotatorKnob knob = new RotatorKnob(app, android.R.drawable.btn_default, android.R.drawable.star_on, 200, 200);
		// Gives the knob 200x200 bounds, so the drag points sit around its centre at (100,100).
		knob.layout(0, 0, 200, 200);
		View rotor = knob.getChildAt(1);
		List<Boolean> directions = new ArrayList<>();
		List<Integer> velocities = new ArrayList<>();
		knob.SetListener((velocity, direction) -> {
			directions.add(direction);
			velocities.add(velocity);
		});

		// Drag goes top, right, bottom, then back to right (0, 90, 180, 90 degrees), so the three
		// moves report forward, forward, then reverse.
		float[][] drag = {{100, 10}, {190, 100}, {100, 190}, {190, 100}};
		float[] rotation = {0, 90, 180, 90};
		for (int i = 0; i < drag.length; i++) {
			// Events are 20 ms apart; only the first is ACTION_DOWN.
			knob.onTouch(knob, MotionEvent.obtain(0, 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					drag[i][0], drag[i][1], 0));
			assertEquals(rotation[i], rotor.getRotation(), 0.01);
		}
		assertEquals(Arrays.asList(true, true, false), directions);
		assertTrue(velocities.toString(), velocities.get(2) > 0);

		// Expected rotor angles: 50 percent gives -30 degrees, 100 percent gives 120.
		knob.setRotorPercentage(50);
		assertEquals(-30, rotor.getRotation(), 0.01);
		knob.setRotorPercentage(100);
		assertEquals(120, rotor.getRotation(), 0.01);
	}

	@Test
	public void aboutShowsKeyEmailVersionAndLicence() {
		// Fixes the Android ID, so the first view is expected to read "ID0789".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		LinearLayout view = new LinearLayout(app);
		for (int id = 1; id <= 4; id++) {
			TextView t = new TextView(app);
			t.setId(id);
			view.addView(t);
		}
		About about = new About();
		about.init(view, 1, 2, 3, 4, android.R.string.ok);
		about.update("ham@example.org", true);
		String[] expected = {"ID0789", "ham@example.org", app.getString(android.R.string.ok), "1.0"};
		for (int id = 1; id <= 4; id++)
			assertEquals(expected[id - 1], ((TextView) view.findViewById(id)).getText().toString());
		// With false, view 3, which holds the licence string, is expected to be emptied.
		about.update("ham@example.org", false);
		assertEquals("", ((TextView) view.findViewById(3)).getText().toString());
	}
}
