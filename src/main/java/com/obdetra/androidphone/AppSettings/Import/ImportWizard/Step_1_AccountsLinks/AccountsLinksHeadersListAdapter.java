package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Section headers of the grouped accounts list: one row per section, showing its name.
 */
public class AccountsLinksHeadersListAdapter extends ArrayAdapter<String> {

    public List<String> headerNames = new ArrayList<String>();

    private final int resource;
    private final int textViewResourceId;

    public AccountsLinksHeadersListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // GroupedListAdapter hands over any recycled view, so only one holding the label is reused.
        View view = convertView;
        if (view == null || view.findViewById(textViewResourceId) == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ((TextView) view.findViewById(textViewResourceId)).setText(headerNames.get(position));
        return view;
    }
}
