/*
 * Shows the demo-expired notice in a window with a transparent background; its only action opens
 * AlertActivity and closes this notice.
 */
package prilaNix.trivia_help_hints;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import prilaNix.trivia_help_hints.SliderActivities.AlertActivity;

public class DemoExpired extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_demo_expired);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);   //to make background transparent

        Button buy_premium = (Button) findViewById(R.id.buy_premium);

        buy_premium.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent buyIntent = new Intent(getApplicationContext(),AlertActivity.class);
                startActivity(buyIntent);
                // Finishing removes the notice from the back stack, so leaving AlertActivity does
                // not bring it back.
                finish();
            }
        });

    }
}
