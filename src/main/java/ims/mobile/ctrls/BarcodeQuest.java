/*
 * Collects one answer by scanning a barcode. A click makes this control the active one on its
 * screen and, when the device has a camera, starts BarcodeActivity through the project activity.
 * The scanned text comes back in onActivityResult, where it is shown in a text view and kept in
 * the answer field. getAnswersSet turns that field into one stored answer, and readAns restores it
 * from the store. Both readAns and a scan result write into the text view, so initGUI must have
 * run first.
 */
package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.common.barcode.BarcodeActivity;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class BarcodeQuest extends AbstractQuest implements View.OnClickListener, ActivityResultListener {

    /**
     * Holds the scanned text. Null means there is no answer yet, which checkCanGo rejects when an
     * answer is required.
     */
    private String answer = null;
    private TextView tv;

    public BarcodeQuest(ScreenForm parent, MDQuestion q) {
        super(parent, q);
    }

    public void onClick(View v) {
        if (!isActive()) {
            getScreen().setActive(this);
        }

        startBarcodeScan();
    }

    public void initGUI() {
        super.initGUI();

        Drawable picture = ContextCompat.getDrawable(getProjectActivity(),R.drawable.barcode);

        tv = new AppCompatTextView(getProjectActivity());
        // The barcode icon is drawn to the right of the text, at the drawable's own size.
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, picture, null);

        addView(tv);

        // The listener is set on the whole control, not just the text view, so a tap anywhere on
        // it starts a scan.
        setOnClickListener(this);
    }

    public boolean checkCanGo() {
        return !isAnswerRequired() || answer != null;
    }

    public void clear() {
        answer = null;
        if (tv != null) {
            tv.setText(null);
        }
        setChanged();
    }

    private void startBarcodeScan() {

        try {
            ProjectActivity pa = getProjectActivity();

            // Without a camera, only a short toast is shown and no scan starts.
            if (!Info.isCameraAvailable(pa)) {
                Toast.makeText(pa, pa.getString(R.string.quest_cameraNotFound), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(getProjectActivity(), BarcodeActivity.class);
                pa.startQuestIntent(this, intent, ProjectActivity.REQUEST_BARCODE);
            }
        } catch (Throwable e) {
            // Any failure while starting the scan is only logged, and the current answer stays as
            // it was.
            DebugMessage.println(e);
        }

    }


    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results for other request codes, cancelled scans and results without extras are ignored,
        // so the previous answer is kept.
        if (requestCode == ProjectActivity.REQUEST_BARCODE) {
            if (resultCode == Activity.RESULT_OK) {

                if (intent != null && intent.getExtras() != null) {
                    answer = intent.getStringExtra("BARCODE_RESULT");

                    tv.setText(answer);

                    // Latency is recorded with the same null keys that getAnswersSet and readAns
                    // use.
                    setLatency(null, null);

                    setChanged();

                    onAfter();
                }
            }

        }
    }

    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        MDSetAnswer[] answers = null;


        // For example, after scanning "ABC" the result is one entry with code null and response
        // "ABC". Without a scan the result is null, not an empty array.
        if (answer != null) {
            int i = 0;
            MDSetAnswer msa = new MDSetAnswer();
            msa.code = null;
            msa.response = answer;
            msa.time = SystemClock.currentTimeMillis();
            msa.latency = getLatency(null, null);

            MDSetAnswer[] answers2 = new MDSetAnswer[1];
            answers2[i++] = msa;
            answers = answers2;


        }


        return answers;
    }

    protected void readAns() {
        MDSetAnswer[] msa = getStore(getStoreKey());

        // Only exactly one stored entry is restored; any other count leaves the control empty.
        if (msa != null && msa.length==1) {

            readLatency(null, null, msa[0].latency);
            answer = msa[0].response;
            tv.setText(answer);
        }

    }

    public void close() {
        answer = null;
        setOnClickListener(null);

        tv = null;
    }

}
