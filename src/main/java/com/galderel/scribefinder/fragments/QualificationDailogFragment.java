/*
 * Non-cancelable dialog that asks for a qualification and hands the trimmed text to a
 * QualificationListener. The listener comes from newInstance or, failing that, from a host
 * activity that implements the interface when the fragment attaches. onCreateDialog builds a plain
 * Dialog from a layout and wires up the button. Each press runs checkQualification, and only a
 * non-blank entry is passed on, after which the dialog is dismissed. A blank entry leaves the
 * dialog open with an error on the field.
 */
package com.galderel.scribefinder.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.galderel.scribefinder.QualificationListener;
import com.galderel.scribefinder.R;

public class QualificationDailogFragment extends DialogFragment {

    Dialog dialog;
    View view;
    TextView etQualification;
    TextInputLayout etQualificationLayout;
    Button btnVolunteerQualification;
    QualificationListener qualificationListener;
    Context context;

    public QualificationDailogFragment() {
        // Required empty public constructor
    }

    /**
     * The listener is kept only in a field, not in the arguments; an instance that the system
     * re-creates takes its host activity as the listener (see onAttach).
     */
    public static QualificationDailogFragment newInstance(QualificationListener qualificationListener) {
        QualificationDailogFragment fragment = new QualificationDailogFragment();
        fragment.qualificationListener=qualificationListener;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps a listener already given to newInstance; the host is used only when the field is
        // still empty.
        if (qualificationListener == null && context instanceof QualificationListener) {
            qualificationListener = (QualificationListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog=new Dialog(getActivity());
        // The title feature must be requested before setContentView, or the window rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent, so the root's own layout size is dropped; setLayout below sets
        // the window size instead.
        view= View.inflate(getActivity(), R.layout.qualification_dailog_fragment,null);
        dialog.setContentView(view);
        etQualification=view.findViewById(R.id.etQualification);
        etQualificationLayout=view.findViewById(R.id.etQualificationLayout);
        btnVolunteerQualification=view.findViewById(R.id.btnVolunteerQualification);
        btnVolunteerQualification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!checkQualification())
                    return;
                else {
                    etQualificationLayout.setErrorEnabled(false);
                    qualificationListener.onQualificationEntered(etQualification.getText().toString().trim());
                    dialog.dismiss();
                }
            }
        });
        // Full screen width, with a height that wraps the form.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back and outside touches do nothing, so the button is the only way to close the dialog.
        // The fragment's own flag, which it applies to the dialog again when it starts.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Whitespace-only input counts as blank, because spaces trim to an empty string. Blank input
     * gets both a short toast and an inline error, and focus moves to the input layout.
     */
    private boolean checkQualification()
    {
      if(etQualification.getText().toString().trim().isEmpty())
      {
          Toast.makeText(getContext(), "Please enter Qualification", Toast.LENGTH_SHORT).show();
          etQualificationLayout.setErrorEnabled(true);
          etQualificationLayout.setError("Please enter Qualification");
          etQualificationLayout.requestFocus();
          return false;
      }
      else
      {
          etQualificationLayout.setErrorEnabled(false);
          return true;
      }
    }

}
