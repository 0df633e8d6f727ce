/*
 * Builds an onboarding pager from two parallel string-resource arrays. The adapter inflates one
 * page per index, and a page-change listener relabels the button. The button either advances one
 * page or, on the last page, launches MainActivity and finishes. The page count comes only from
 * HEADLINES, so both arrays must keep the same length.
 */
package prilaNix.trivia_help_hints.SliderActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import prilaNix.trivia_help_hints.MainActivity;
import prilaNix.trivia_help_hints.R;

/**
 * Intro shown on the first start: a few pages that can be swiped or stepped through with the
 * button. The button on the last page opens MainActivity and closes the intro.
 */
public class IntroActivity extends AppCompatActivity {

    // One page per pair of headline and text.
    private static final int[] HEADLINES = {R.string.intro_head_1, R.string.intro_head_2, R.string.intro_head_3, R.string.intro_head_4};
    /**
     * Read with the same position as HEADLINES; a shorter array would throw in instantiateItem.
     */
    private static final int[] TEXTS = {R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3, R.string.intro_text_4};

    private ViewPager pager;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        pager = findViewById(R.id.intro_pager);
        next = findViewById(R.id.intro_next);

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return HEADLINES.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page view is returned as its own key object, so an identity comparison is
                // enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = LayoutInflater.from(IntroActivity.this).inflate(R.layout.intro_page, container, false);
                TextView headline = page.findViewById(R.id.intro_headline);
                TextView text = page.findViewById(R.id.intro_text);
                headline.setText(HEADLINES[position]);
                text.setText(TEXTS[position]);
                // The adapter must attach the page itself; ViewPager only keeps the object
                // returned.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Pages dropped beyond the pager's offscreen limit are removed here and inflated
                // again when they come back.
                container.removeView((View) object);
            }
        });

        // Swiping to the last page turns the button into "done" as well.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With four pages, position 3 shows the done label, and swiping back to 2 restores
                // the next label.
                next.setText(position == HEADLINES.length - 1 ? R.string.intro_done : R.string.intro_next);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = pager.getCurrentItem();
                // Example: on page 2 of 0..3 a tap moves to 3, which fires onPageSelected and
                // relabels the button; a further tap on 3 leaves the intro.
                if (position < HEADLINES.length - 1) {
                    pager.setCurrentItem(position + 1);
                } else {
                    // MainActivity has already stored first_start as false, so it opens normally.
                    startActivity(new Intent(IntroActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
    }
}
