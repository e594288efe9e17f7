package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import pe.talrolor.calculatorvault.R;

/**
 * Single-choice dialog for the face-down action: 0 goes to the home screen, 1 opens another app,
 * 2 opens a website. The "position" argument is the choice shown as selected; the tapped choice
 * goes to the hosting activity, which must implement OnOptionSelectedListener.
 */
public class RadioDialogFragment extends DialogFragment {

    public interface OnOptionSelectedListener {
        void onPositionSelected(int position);
    }

    OnOptionSelectedListener listener;

    public RadioDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnOptionSelectedListener.
        listener = (OnOptionSelectedListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] options = {
                getString(R.string.action_close_app).trim(),
                getString(R.string.action_another_app).trim(),
                getString(R.string.action_website).trim()};
        // Missing arguments or a missing "position" key both select choice 0.
        int position = getArguments() != null ? getArguments().getInt("position", 0) : 0;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.face_down_action)
                .setSingleChoiceItems(options, position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // There is no confirm button, so a single tap both closes the dialog and
                        // reports the choice.
                        dismiss();
                        listener.onPositionSelected(which);
                    }
                })
                .create();
    }
}
