/*
 * Shows a list of labelled checkboxes in a RecyclerView and writes each tick straight back into
 * the shared Report's checklist. setItems fills the adapter's own list. The holder binds each pair
 * to a checkbox label and state. A click then updates the Report entry at the same position, so
 * rows must be loaded in the same order as Report.getInstance().itemList.
 */
package com.lanvodor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvodor.R;
import com.lanvodor.doc.Report;

import java.util.ArrayList;
import java.util.List;

public class CheckAdapter extends RecyclerView.Adapter<CheckAdapter.CheckViewHolder> {
    boolean[] checked;
    View topView;
    private List<CheckPair<String, Boolean>> itemList = new ArrayList<>();

    @Override
    public CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.check_cell, parent, false);
        return new CheckViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckViewHolder holder, final int position) {
        // setChecked inside bind does not fire the click listener, so binding never writes to
        // Report; only a user's click does.
        holder.bind(itemList.get(position));

        // A new listener replaces the recycled holder's old one, so each click addresses the
        // position this holder was last bound to.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox check = (CheckBox) view;
                if(check.isChecked()) {
                    // The new state goes to the Report's pair, not to this adapter's list, and the
                    // row shows it after rebinding only if both lists hold the same pair objects.
                    Report.getInstance().itemList.get(position).second = true;
                } else {
                    Report.getInstance().itemList.get(position).second = false;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    // Setter method to populate data
    public void setItems(List<CheckPair<String, Boolean>> items) {
        // Appends rather than replaces, so calling it twice without clearItems in between shows
        // every row twice.
        itemList.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        itemList.clear();
        notifyDataSetChanged();
    }

    class CheckViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;

        public CheckViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
        }

        // Bind data to the view holder
        public void bind(CheckPair<String, Boolean> item) {
            checkBox.setText(item.first);
            checkBox.setChecked(item.second);
        }
    }
}
