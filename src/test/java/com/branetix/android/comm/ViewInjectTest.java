/*
 * ViewInject.inject reads an activity's annotations. LayoutId sets the content view, ViewId fills
 * a private field with the view of that id, and OnClick makes a private method the click handler.
 * The test launches such an activity and checks all three.
 */
package com.branetix.android.comm;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.LayoutId;
import com.branetix.android.comm.view.annotation.ViewId;
import com.branetix.android.comm.view.annotation.event.OnClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewInjectTest {
	@LayoutId(android.R.layout.simple_list_item_1)
	public static class InjectedActivity extends Activity {
		@ViewId(android.R.id.text1)
		private TextView text;
		private View clicked;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Called after super.onCreate, at the point where an activity would set its own
			// content view.
			ViewInject.inject(this);
		}

		/**
		 * The handler is private, so inject must reach private methods as well as private fields.
		 */
		@OnClick({ android.R.id.text1 })
		private void onClick(View view) {
			clicked = view;
		}
	}

	@Test
	public void injectSetsTheLayoutBindsTheFieldsAndTheClickMethod() {
		InjectedActivity activity = Robolectric.buildActivity(InjectedActivity.class).setup().get();
		// The field being the view found by id shows both that the layout was set and that the
		// field was bound.
		assertSame(activity.findViewById(android.R.id.text1), activity.text);
		activity.text.performClick();
		assertSame(activity.text, activity.clicked);
	}
}
