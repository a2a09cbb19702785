/*
 * Shows a pager of images set up entirely from Intent extras. The next button and the page
 * indicator both drive the same ViewPager. Whether a page changes by swipe or by button, the
 * change reaches onPageSelected, which relabels the button for the last page. Pressing the button
 * on the last page sets the result and finishes.
 */
package com.ixroria.materialhelptutorial.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ixroria.materialhelptutorial.R;
import com.ixroria.materialhelptutorial.TutorialItem;
import com.ixroria.materialhelptutorial.view.PageIndicator;

import java.util.ArrayList;

/**
 * Pages through the TutorialItem images passed in "tutorial_items". Finishing from the last page
 * returns 1001 when the "don't show again" box is ticked, RESULT_OK otherwise; back returns
 * RESULT_CANCELED.
 */
public class MaterialTutorialActivity extends Activity {

    /**
     * A custom result code distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
     * tell that the box was ticked.
     */
    private static final int RESULT_DONT_SHOW_AGAIN = 1001;

    private ArrayList<TutorialItem> mItems;
    private ViewPager mViewPager;
    private Button mNextButton;
    private CheckBox mCheckBox;
    // 1: arrow and tick glyphs, 2: the words NEXT and DONE.
    private int mNextButtonLook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_tutorial);

        Intent intent = getIntent();
        // The caller must pass this list, because getCount and showNextButton call mItems.size()
        // without a null check.
        mItems = intent.getParcelableArrayListExtra("tutorial_items");
        // Any value other than 1 gets the word labels in showNextButton.
        mNextButtonLook = intent.getIntExtra("tutorial_next_button_look", 1);
        // The colour and the link come as resource ids.
        int barColor = intent.getIntExtra("tutorial_bottom_bar_color", R.color.barColor);
        final int link = intent.getIntExtra("tutorial_question_button_link", R.string.tutorial_question_button_link);

        findViewById(R.id.tutorial_bottom_bar).setBackgroundColor(getResources().getColor(barColor));

        View questionMark = findViewById(R.id.tutorial_question_mark);
        questionMark.setVisibility(intent.getBooleanExtra("tutorial_show_question_mark", false) ? View.VISIBLE : View.GONE);
        questionMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link with whichever app handles ACTION_VIEW for that URI; if no app
                // does, startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(link))));
            }
        });

        mCheckBox = (CheckBox) findViewById(R.id.tutorial_checkbox);
        mCheckBox.setVisibility(intent.getBooleanExtra("tutorial_show_checkbox", false) ? View.VISIBLE : View.GONE);

        mNextButton = (Button) findViewById(R.id.tutorial_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = mViewPager.getCurrentItem();
                // With three items, pages 0 and 1 advance and page 2 finishes.
                if (current < mItems.size() - 1) {
                    mViewPager.setCurrentItem(current + 1);
                } else {
                    setResult(mCheckBox.isChecked() ? RESULT_DONT_SHOW_AGAIN : RESULT_OK);
                    finish();
                }
            }
        });

        // This is assigned after the button listener is set, but the listener reads mViewPager
        // only on a click, by which time the field is assigned.
        mViewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        mViewPager.setAdapter(new ImagePagerAdapter());
        PageIndicator indicator = (PageIndicator) findViewById(R.id.tutorial_indicator);
        indicator.setViewPager(mViewPager);
        // The listener is given to the indicator, not the pager. CirclePageIndicator registers
        // itself on the pager in setViewPager and passes each selected page on to this listener.
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showNextButton(position);
            }
        });
        // Labels the button for the start page, since no page selection is reported for the
        // initial item. With a single-item list, the done label shows at once.
        showNextButton(mViewPager.getCurrentItem());
    }

    private void showNextButton(int position) {
        // With an empty list this is never true, and a click still finishes because 0 < -1 fails.
        boolean last = position == mItems.size() - 1;
        if (mNextButtonLook == 1) {
            mNextButton.setText(last ? R.string.tutorial_done_glyph : R.string.tutorial_next_glyph);
        } else {
            mNextButton.setText(last ? R.string.tutorial_done : R.string.tutorial_next);
        }
    }

    /**
     * One ImageView a page, showing the item's portrait image on a portrait screen and its
     * landscape image otherwise.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TutorialItem item = mItems.get(position);
            // Orientation is read as each page is built, so pages built earlier keep their image
            // until the adapter builds them again.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            ImageView image = new ImageView(MaterialTutorialActivity.this);
            image.setImageResource(portrait ? item.getPortraitImageRes() : item.getBackgroundImageRes());
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
