/*
 * Shows a dialog that can't be cancelled and whose skip button stays disabled for five seconds
 * while its label counts down. onStart resets the countdown and schedules run on the handler once
 * a second. Each run takes off a second, relabels the button, and either schedules itself again or
 * enables the button, which then dismisses the dialog.
 */
package obg1.FaceBlender;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class NagScreen extends AlertDialog implements View.OnClickListener, Runnable {
    private Button m_ButtonSkip;
    private Handler m_Handler = new Handler();
    private int m_TimeToEnable = 5000;

    protected NagScreen(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.nag_screen, null);
        m_ButtonSkip = (Button)v.findViewById(R.id.buttonSkip);
        m_ButtonSkip.setEnabled(false);
        m_ButtonSkip.setOnClickListener(this);

        // The back key and taps outside won't close the dialog, so the user has to wait for the
        // skip button.
        super.setCancelable(false);
        super.setCanceledOnTouchOutside(false);
        super.setView(v);
    }

    private void updateButtonText() {
        // Integer division turns milliseconds into whole seconds, so 3000 shows the skip text plus
        // " 3", and 0 shows the text alone.
        int timeLeft = m_TimeToEnable / 1000;
        if (timeLeft > 0) {
            m_ButtonSkip.setText(getContext().getString(R.string.skip_button) + " " + timeLeft);
        } else {
            m_ButtonSkip.setText(getContext().getString(R.string.skip_button));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_ButtonSkip.setEnabled(false);
        // Resetting here means a dialog shown again counts down from five seconds once more.
        m_TimeToEnable = 5000;
        updateButtonText();
        m_Handler.postDelayed(this, 1000);
    }

    @Override
    public void onClick(View v) {
        super.dismiss();
    }

    @Override
    public void run() {
        m_TimeToEnable -= 1000;
        updateButtonText();

        // Starting from 5000, the fifth run reaches 0, enables the button and stops posting.
        if (m_TimeToEnable <= 0) {
            m_ButtonSkip.setEnabled(true);
        } else {
            m_Handler.postDelayed(this, 1000);
        }
    }
}
