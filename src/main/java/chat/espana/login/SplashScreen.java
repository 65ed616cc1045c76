package chat.espana.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;

@SuppressLint("CustomSplashScreen")
public class SplashScreen extends BaseActivity {
    /**
     * Forwards straight to login and finishes, so back does not return here.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
