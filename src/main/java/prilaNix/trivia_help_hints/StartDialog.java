/*
 * Reuses the demo-expired layout as a general message dialog: it hides the buy button and small
 * text, shows the headline, text and emoji views, and fills them from the intent extras
 * "headline", "text" and "emoji". Tapping the emoji opens this app's store page, in the store app
 * when one handles the market scheme and in a browser otherwise.
 */
package prilaNix.trivia_help_hints;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class StartDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_demo_expired);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);   //to make background transparent

        Button buy_premium = findViewById(R.id.buy_premium);
        buy_premium.setVisibility(View.GONE);

        TextView demo_exp = findViewById(R.id.dialog_text_small);
        demo_exp.setVisibility(View.GONE);


        TextView tx_head = findViewById(R.id.dialog_headline);
        tx_head.setVisibility(View.VISIBLE);

        TextView tx_start = findViewById(R.id.dialog_text);
        tx_start.setVisibility(View.VISIBLE);


        ImageView emoji = findViewById(R.id.dialog_emoji);
        emoji.setVisibility(View.VISIBLE);


        // Reading through getExtras requires the launching intent to carry extras; an absent key
        // gives null, which leaves that view empty.
        String headline = getIntent().getExtras().getString("headline");
        String text = getIntent().getExtras().getString("text");
        String emo_path = getIntent().getExtras().getString("emoji");

        // The "emoji" extra names a drawable, e.g. "smile" is looked up as drawable/smile in this
        // package; an unknown name makes getIdentifier return 0.
        emoji.setImageResource(getResources().getIdentifier("drawable/" + emo_path, null, getPackageName()));

        tx_head.setText(headline);

        tx_start.setText(text);

        emoji.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String package_n = getPackageName();
                // The market scheme targets the store app; if no activity handles it, the same
                // package page opens through its web address instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_n)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_n)));
                }
            }
        });

    }
}
