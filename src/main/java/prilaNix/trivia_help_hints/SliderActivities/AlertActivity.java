/*
 * Both buttons end this screen. The buy path differs only in first launching MainActivity with the
 * request as an extra, so no billing state lives here and a closed offer leaves nothing behind.
 */
package prilaNix.trivia_help_hints.SliderActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import prilaNix.trivia_help_hints.MainActivity;
import prilaNix.trivia_help_hints.R;

/**
 * Premium offer. Buying is left to MainActivity, which owns the billing processor: the buy button
 * sends it "do"="buy_premium" and closes this screen.
 */
public class AlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        Button buy = findViewById(R.id.alert_buy);
        Button close = findViewById(R.id.alert_close);

        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // MainActivity is singleTask, so a running instance gets this in onNewIntent.
                Intent buyIntent = new Intent(getApplicationContext(), MainActivity.class);
                buyIntent.putExtra("do", "buy_premium");
                startActivity(buyIntent);
                // Finishing right after startActivity drops the offer from the back stack, so
                // going back from MainActivity does not return to it.
                finish();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
