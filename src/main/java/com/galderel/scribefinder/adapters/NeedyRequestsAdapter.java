/*
 * Binds a list of NeedyRequestModal items to RecyclerView rows, one row per entry. Closed requests
 * are dimmed, marked and disabled. Every row's button opens NeedyRequestDetailsActivity, with the
 * request's fields copied into intent extras. The adapter keeps the caller's list by reference, so
 * changes to that list appear only after the caller notifies the adapter.
 */
package com.galderel.scribefinder.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galderel.scribefinder.NeedyRequestDetailsActivity;
import com.galderel.scribefinder.R;
import com.galderel.scribefinder.models.NeedyRequestModal;

import java.util.List;

public class NeedyRequestsAdapter extends RecyclerView.Adapter<NeedyRequestsAdapter.MyViewHolder> {

    private List<NeedyRequestModal> needyRequestList;
    private Context mContext;


    /**
     * Looks up each row's views once, so binding only sets their values.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, college, language, requestClosed;
        public Button btnRequestDetails;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txtName);
            college = view.findViewById(R.id.txtCollege);
            language = view.findViewById(R.id.txtLanguage);
            requestClosed = view.findViewById(R.id.txtRequestClose);
            btnRequestDetails = view.findViewById(R.id.requestDetailsButton);
        }
    }


    public NeedyRequestsAdapter(List<NeedyRequestModal> needyRequestList, Context mContext) {
        this.needyRequestList = needyRequestList;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public NeedyRequestsAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {


        // With a null parent, the layout_ attributes on the row's root element are not applied.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.needy_request_list_row, null);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final NeedyRequestsAdapter.MyViewHolder myViewHolder, int position) {
        final NeedyRequestModal modal = needyRequestList.get(position);

      // Only the exact lowercase "closed" counts as closed; any other status, such as "Closed", is
      // shown as open.
      if(modal.getStatus().equals("closed")){
          myViewHolder.itemView.setAlpha(.4f);
          myViewHolder.requestClosed.setVisibility(View.VISIBLE);
          myViewHolder.itemView.setEnabled(false);
          myViewHolder.btnRequestDetails.setEnabled(false);
       } else {
          // A recycled row may have shown a closed request: undo that look.
          myViewHolder.itemView.setAlpha(1f);
          myViewHolder.requestClosed.setVisibility(View.GONE);
          myViewHolder.itemView.setEnabled(true);
          myViewHolder.btnRequestDetails.setEnabled(true);
       }

        myViewHolder.name.setText(modal.getNeedyName());
        myViewHolder.college.setText(modal.getExamCentre());
        myViewHolder.language.setText(modal.getRequireLanguage());
        // The listener captures this position's modal and is replaced on every bind, so a recycled
        // row opens the request it now shows.
        myViewHolder.btnRequestDetails.setOnClickListener(v -> {
            // pass data to Request Details page using intents
            Intent intent = new Intent(mContext, NeedyRequestDetailsActivity.class);
            // Some keys differ from the getter names: getLocation goes under "examLocation",
            // getNeedyMobileNumber under "phoneNumber" and getRequireLanguage under "language".
            intent.putExtra("needyName",modal.getNeedyName());
            intent.putExtra("requestId",modal.getRequestId());
            intent.putExtra("subject",modal.getSubject());
            intent.putExtra("date",modal.getDate());
            intent.putExtra("time",modal.getTime());
            intent.putExtra("language",modal.getRequireLanguage());
            intent.putExtra("examCentre",modal.getExamCentre());
            intent.putExtra("examLocation",modal.getLocation());
            intent.putExtra("phoneNumber",modal.getNeedyMobileNumber());
            intent.putExtra("pinCode",modal.getPinCode());
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return  needyRequestList.size();
    }



}
