/*
 * Handles a tap on the send-feedback link. Non-empty text from the About page's input is recorded
 * as a flashShareFeedback analytics event under the key feedback, the field is cleared, and a
 * success toast is shown. Empty text only shows a hint toast.
 */
package com.drasavik.flashshare.view.about;

import android.view.View;
import android.widget.Toast;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

final class FeedbackClickListener implements View.OnClickListener {
    final About about;

    FeedbackClickListener(About about) {
        this.about = about;
    }

    @Override
    public final void onClick(View v) {
        String txt = about.feedbackInput.getText().toString();
        // Text made only of spaces is not equal to the empty string, so it is sent as feedback.
        if (txt != null && !txt.equals("")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("feedback", txt);
            AppUtils.recordAnalytics(params, "flashShareFeedback");
            about.feedbackInput.setText("");
            Toast.makeText(about.getActivity(), about.getResources().getString(R.string.str_feedback_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(about.getActivity(), about.getResources().getString(R.string.str_feedback_suggest), Toast.LENGTH_SHORT).show();
        }
    }
}
