/*
 * Starts the LoginActivity from chat.espana.activity straight away and finishes, so pressing back
 * does not return to this screen.
 */
package chat.espana.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import chat.espana.activity.LoginActivity;

@SuppressLint("CustomSplashScreen")
public class SplashScreen extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
