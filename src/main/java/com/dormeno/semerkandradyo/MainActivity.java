/*
 * Shows the player screen: a play/stop button, an about button and a slowly panning background
 * picture that changes after each pan. The button starts or stops RadioService. The screen learns
 * the radio state in two ways: it reads the sticky RadioStatus whenever the layout is rebuilt or
 * the activity pauses or resumes, and it receives live RadioStatus events in onEvent. onCreate
 * creates the static progress dialog that the service shows while connecting, then builds the
 * layout by calling onConfigurationChanged with the current orientation.
 */
package com.dormeno.semerkandradyo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;
import com.flaviofaria.kenburnsview.Transition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity {

    private ImageButton button, aboutButton;
    private Intent radioIntent;
    private RelativeLayout relativeLayout;
    private KenBurnsView kbv;
    private String orientation = "";
    private String drawableName = "";
    /**
     * Static so that RadioService can show and dismiss it. It is null after onDestroy, and the
     * service checks for that before each use.
     */
    public static ProgressDialog progressDialog;

    public void onCreate(Bundle savedInstanceState) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Dormeno Radyo");
        progressDialog.setMessage("Bağlanıyor...");
        progressDialog.setCancelable(false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        EventBus.getDefault().register(this);

        // Builds the layout for the orientation the device is in at start.
        Configuration newConfig = new Configuration();
        newConfig.orientation = getResources().getConfiguration().orientation;
        onConfigurationChanged(newConfig);

        radioIntent = new Intent(this, RadioService.class);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Live updates from RadioService. This swaps the button icon and runs or freezes the
     * background animation to match the state.
     */
    @Subscribe
    public void onEvent(RadioStatus radioStatus) {
        if (radioStatus.isPlaying()) {
            button.setImageResource(R.drawable.stop);
            Log.i("LOG", "EVENTBUS ON ACTIVTY");
            kbv.resume();
        } else {
            button.setImageResource(R.drawable.play);
            kbv.pause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the whole view tree for the new orientation, so each view reference and
        // listener below is looked up and attached again.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_main_land);
            orientation = "land";
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_main);
            orientation = "port";
        }

        relativeLayout = findViewById(R.id.layout);
        button = findViewById(R.id.button);
        aboutButton = findViewById(R.id.aboutButton);
        kbv = findViewById(R.id.image);

        // Picks a random picture named by the orientation and a number from 1 to 17. Math.random()
        // in [0,1) times 17 plus 1 falls in [1,18) and the cast truncates it; for example, 0.5
        // gives 9.5, so portrait loads port_9. getIdentifier returns 0 when no such drawable
        // exists.
        drawableName = orientation + "_" + (int) (Math.random() * 17 + 1);
        int id = getBaseContext().getResources().getIdentifier(drawableName, "drawable", getBaseContext().getPackageName());

        // Each pan lasts 15 seconds at constant speed.
        kbv.setTransitionGenerator(new RandomTransitionGenerator(15000, new LinearInterpolator()));
        kbv.setImageResource(id);

        // The starting state comes from the sticky event, because no RadioStatus may be posted
        // while this layout is being built.
        if (getRadioStatus()) {
            button.setImageResource(R.drawable.stop);
            kbv.resume();
        } else {
            button.setImageResource(R.drawable.play);
            kbv.pause();
        }

        kbv.setTransitionListener(new KenBurnsView.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                drawableName = orientation + "_" + (int) (Math.random() * 17 + 1);
                int id = getBaseContext().getResources().getIdentifier(drawableName, "drawable", getBaseContext().getPackageName());

                kbv.setTransitionGenerator(new RandomTransitionGenerator(15000, new LinearInterpolator()));
                kbv.setImageResource(id);
                kbv.restart();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The sticky status decides whether a tap stops or starts the service. The icon
                // changes only when the service later posts a new RadioStatus.
                if (getRadioStatus()) {
                    stopService(radioIntent);
                } else {
                    startService(radioIntent);
                }
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), About.class));
            }
        });
    }

    /**
     * No sticky event means the service has not reported yet, and that counts as not playing.
     */
    private boolean getRadioStatus() {
        RadioStatus stickyEvent = EventBus.getDefault().getStickyEvent(RadioStatus.class);
        if (stickyEvent == null) {
            return false;
        } else {
            return stickyEvent.isPlaying();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static dialog tells RadioService not to show or dismiss a dialog that
        // belongs to a destroyed activity.
        EventBus.getDefault().unregister(this);
        progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The animation runs only while the radio plays, so it is paused here and resumed in
        // onResume only in that case.
        if (getRadioStatus())
            kbv.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getRadioStatus())
            kbv.resume();
    }
}
