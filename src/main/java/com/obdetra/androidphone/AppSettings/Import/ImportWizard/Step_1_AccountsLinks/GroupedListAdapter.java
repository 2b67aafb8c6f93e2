package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.obdetra.androidphone.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Specialized Adapter that maintains a key-&gt;Adapter dictionary of
 * adapters. It acts as bridge between these individual Adapter and its
 * ListView present methods to display all of these adapters in one single
 * list.
 */
public class GroupedListAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Insertion order is section order. Headers are indexed by call order, so keys must line up
     * with header entries.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    private final ArrayList<Integer> noSectionElements = new ArrayList<Integer>();
    public final AccountsLinksHeadersListAdapter headers;

    public GroupedListAdapter(Context context) {
        headers = new AccountsLinksHeadersListAdapter(context, R.layout.header_import_accounts_section, R.id.leftLabel);
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        headers.headerNames.add(section);
        sections.put(section, adapter);
    }

    @Override
    public Object getItem(int position) {
        // Each section takes count + 1 positions, header first. With sections of 2 and 3 rows,
        // positions 0 and 3 are headers and position 5 is row 1 of the second section.
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
// assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header. Each section's own types are shifted past the header and all
        // earlier sections' types, so they stay distinct and below getViewTypeCount.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) return headers.getView(sectionnum, convertView, parent);
            // Any recycled view goes to whichever adapter owns the position, so a section adapter
            // may receive a view of another kind.
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<Integer> getNoSectionElements() {
        return noSectionElements;
    }

    public int getSectionFromPosition(int position) {
        int section = 0;
        int count = 0;
        for (int i = 0; i < noSectionElements.size(); i++) {
            count += noSectionElements.get(i) + 1;
            if (count > position) {
                section = i;
                break;
            }
        }
        return section;
    }

    public int getPositionInSection(int position) {
        int count = 0;
        for (int i = 0; i < getSectionFromPosition(position); i++) {
            count += noSectionElements.get(i) + 1;
        }
        // Subtracts earlier sections with their headers, plus this section's header, so a header
        // position gives -1. With counts [2,3], position 4 is section 1: 4 - 3 - 1 = 0.
        return position - count - 1;
    }
}
