/*
 * Full-screen popup shown over the lock screen that displays a pushed message and, when tapped,
 * opens the activity whose class name arrived in the intent extras. NotificationCenter starts it
 * with the PUSH_MESSAGE and PUSH_REDIRECT extras while the screen is off.
 */
package me.draridor.chopsticks.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.draridor.chopsticks.R;

public class PopupNotificationActivity extends Activity implements View.OnClickListener {
    private static final String TAG = PopupNotificationActivity.class.getSimpleName();

    private RelativeLayout rl_popup_notification;
    private TextView tv_popup_message;
    private LinearLayout ll_notification_popup;
    private Class<?> redirectClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the popup appear above the keyguard and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_popup_notification);

        ll_notification_popup = findViewById(R.id.ll_popup_notification);
        rl_popup_notification = findViewById(R.id.rl_popup_notification);
        tv_popup_message = findViewById(R.id.tv_popup_message);

        Bundle bundle = getIntent().getExtras();
        // Without extras the click listener is never attached, so taps do nothing.
        if (bundle == null)
            return;

        String message = bundle.getString(NotificationCenter.PUSH_MESSAGE);
        String classPackageName = bundle.getString(NotificationCenter.PUSH_REDIRECT);

        tv_popup_message.setText(message);
        ll_notification_popup.setOnClickListener(this);

        try {
            // If the name cannot be resolved, redirectClass stays null and redirect() later
            // returns without leaving the popup.
            redirectClass = Class.forName(classPackageName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        redirect();
    }

    protected void redirect() {
        if (redirectClass == null)
            return;

        Intent intent = new Intent(this, redirectClass);

        // The target opens in a cleared task, and finish() closes the popup.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
