/*
 * Shows help text from the "helpText" intent extra as a main paragraph followed by collapsible
 * titled sections. setText splits the text on blank lines and keeps the first part as the main
 * paragraph. For every later part that contains ": " it builds a title row plus an indented
 * description, appending them in pairs to linearScrollView. A posted runnable then records each
 * description's measured height in its tag and collapses it to zero height. onClick animates
 * descriptions between zero and that stored height and rotates each row's arrow, with
 * expandedParagraph and previousHelpItemExpanded tracking which section is open.
 */
package com.obdetra.androidphone.ObjectTables.HelpPopovers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ModalActivity;
import com.obdetra.androidphone.CustomObjects.OnSwipeTouchListener;
import com.obdetra.androidphone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PopoverHelpDynamicTextActivity extends ModalActivity implements OnClickListener {

    // Text and arrays
    private List<String> subParagraphTitlesArray = new ArrayList<>();
    /**
     * Titles and description texts are parallel lists: entry i of each belongs to the same
     * section, and i is also the tag of that section's title row.
     */
    private List<String> subParagraphTextArray = new ArrayList<>();
    /**
     * Arrow image of each title row in the same order, used to turn back the arrow of a section
     * being closed.
     */
    private List<ImageView> subParagraphButtonsArray = new ArrayList<>();
    private String text = "";

    // Positions and flags
    private int expandedParagraph = -1;
    /**
     * expandedParagraph is the index of the last tapped section, -1 before any tap;
     * previousHelpItemExpanded says whether that section is still open, which lets a second tap on
     * it close it and a third reopen it.
     */
    private boolean previousHelpItemExpanded = true;

    // UI elements
    private LinearLayout linearScrollView;
    private TextView mainParagraphTextLabel;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popover_help_dynamic_text_activity);

        OnSwipeTouchListener.setSwipeToGoBackGesture(findViewById(R.id.scrollView), this);

        findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick (View v) {
                onBackPressed();
            }
        });

        linearScrollView = (LinearLayout)findViewById(R.id.linearScrollView);

        // The launching intent must carry a "helpText" string extra.
        Bundle b = getIntent().getExtras();

        mainParagraphTextLabel = (TextView)findViewById(R.id.mainParagraphTextLabel);

        setText(b.getString("helpText"));
    }

    /**
     * Fills the main label and appends one title row and one description per section to
     * linearScrollView and the lists, so it needs both views found first and is meant to run once.
     */
    private void setText (String helpText) {
        this.text = helpText;

        // Multiple paragraphs
        String[] paragraphs = text.split("\n\n");
        // For example "Intro\n\nFuel: Litres used\n\nNote" gives three parts: "Intro" becomes the
        // main paragraph, "Fuel" a section with text "Litres used", and "Note" is dropped for
        // lacking ": ". A text made only of blank-line separators splits into an empty array, so
        // nothing is filled in.
        if (paragraphs.length > 0) {
            String paragraph;

            // First paragraph is always Main
            mainParagraphTextLabel.setText(paragraphs[0]);

            // Loop and find all available sub-paragraphs
            for (int i = 1; i < paragraphs.length; i++) {
                paragraph = paragraphs[i];

                // See if there exists sub-paragraph within the paragraph
                int range = paragraph.indexOf(": ");
                // Only the first ": " separates title from text, and +2 skips that separator, so
                // "Speed: km/h: average" gives title "Speed" and text "km/h: average".
                if (range != -1) {
                    subParagraphTitlesArray.add(paragraph.substring(0, range));
                    subParagraphTextArray.add(paragraph.substring(range + 2));
                }
            }

            // Now build the View Components, the ones around the paragraphs
            LayoutInflater vi;
            vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout helpItemView;
            ImageView button;
            TextView txtName;
            TextView txtDescription;

            for (int i = 0; i < subParagraphTitlesArray.size(); i++) {
                String title = subParagraphTitlesArray.get(i);

                // The tag holds the section index that onClick reads back; with a null root the
                // row gets its layout params when added to linearScrollView.
                helpItemView = (RelativeLayout)vi.inflate(R.layout.component_help_item, null);
                helpItemView.setTag(i);
                helpItemView.setOnClickListener(this);

                button = (ImageView)helpItemView.findViewById(R.id.btnExpand);

                txtName = (TextView)helpItemView.findViewById(R.id.txtName);
                txtName.setText(title);

                // Only the last title row gets explicit match-parent params; the other rows use
                // the container's defaults.
                if (i == subParagraphTitlesArray.size() - 1) {
                    helpItemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }

                subParagraphButtonsArray.add(button);

                // Each row is followed directly by its description, so with one child ahead of the
                // first row the description of section i is child (i + 1) * 2, the mapping onClick
                // uses.
                linearScrollView.addView(helpItemView);

                txtDescription = new TextView(this);
                txtDescription.setText(subParagraphTextArray.get(i));
                txtDescription.setTextColor(this.getResources().getColor(R.color.color_grey85));
                LinearLayout.LayoutParams lpDescription = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The 58dp left margin indents the description; the runnable below sets it again
                // because it replaces these params.
                lpDescription.setMargins((int)GraphicsHelper.pxFromDp(this, 58), 0, 0, 0);
                txtDescription.setLayoutParams(lpDescription);

                linearScrollView.addView(txtDescription);
            }

            // A 30dp empty spacer closes the list as its last child, which is why the runnable's
            // loop stops one child short.
            LinearLayout bottomSeparator = new LinearLayout(this);
            bottomSeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)GraphicsHelper.pxFromDp(this, 30)));
            linearScrollView.addView(bottomSeparator);

            // Prepare for Animations of each description item
            linearScrollView.post(new Runnable() {

                // Runs after layout, so getMeasuredHeight gives each description's full height.
                // Children from 1 up to but excluding the spacer are scanned and only TextViews
                // handled, skipping title rows. The full height is stored in the tag and the
                // height set to 0, so every section starts collapsed and the tag is its expand
                // target.
                public void run () {
                    for (int i = 1; i < linearScrollView.getChildCount() - 1; i++) {
                        if (linearScrollView.getChildAt(i) instanceof TextView) {
                            TextView txtDescription = (TextView)linearScrollView.getChildAt(i);

                            txtDescription.setTag(txtDescription.getMeasuredHeight());

                            LinearLayout.LayoutParams lpDescription = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
                            lpDescription.setMargins((int)GraphicsHelper.pxFromDp(PopoverHelpDynamicTextActivity.this, 58), 0, 0, 0);
                            txtDescription.setLayoutParams(lpDescription);
                        }
                    }
                }
            });

            // The font is applied after the dynamic rows exist so they receive it too.
            GraphicsHelper.applyCustomFont(this, this.findViewById(R.id.viewParent));
        }
    }

    /**
     * Toggles the tapped section: first closes another open section, then opens or closes the
     * tapped one, then updates the state. Tapping section 0 three times opens, closes and reopens
     * it; tapping section 1 while 0 is open closes 0 and opens 1.
     */
    @Override
    public void onClick (final View v) {
        RelativeLayout helpItemView = null;

        // Find the position of paragraph that was clicked/tapped
        int paragraphIndex = -1;
        if (v instanceof RelativeLayout) {
            helpItemView = (RelativeLayout)v;
            // The tag is the section index set in setText.
            paragraphIndex = (int)helpItemView.getTag();
        }

        GraphicsHelper graphicsHelper = new GraphicsHelper();

        // Collapse the previous/currently expanded paragraph
        if (expandedParagraph != -1 && expandedParagraph != paragraphIndex && previousHelpItemExpanded) {
            // Runs only when a different section was tapped while the last one is still open, so
            // that one closes first and at most one stays open.
            ImageView button = subParagraphButtonsArray.get(expandedParagraph);

            if (button != null) {
                // Turns the arrow from 90 back to 0 degrees over 250ms about a point 14dp right of
                // and below its top-left corner; fillAfter keeps the final angle instead of
                // snapping back.
                Animation animation = new RotateAnimation(90, 0, GraphicsHelper.pxFromDp(this, 14), GraphicsHelper.pxFromDp(this, 14));
                animation.setDuration(250);
                animation.setFillAfter(true);

                button.setAnimation(animation);
                button.startAnimation(animation);
            }

            // The description of section n is child (n + 1) * 2, e.g. section 0 is child 2 and
            // section 1 is child 4; its stored tag height is animated down to 0.
            if (linearScrollView.getChildAt((expandedParagraph + 1) * 2) instanceof TextView) {
                TextView txtDescription = (TextView)linearScrollView.getChildAt((expandedParagraph + 1) * 2);

                Animation animation = graphicsHelper.new ExpandHeightAnimation(txtDescription, (int)txtDescription.getTag(),
                        (int)GraphicsHelper.pxFromDp(this, 0), 250);

                txtDescription.startAnimation(animation);
            }
        }

        // Expand the clicked/tapped paragraph and if already expanded, collapse it
        if (v instanceof RelativeLayout) {
            ImageView button = null;
            TextView txtDescription = null;

            // The arrow is the first ImageView child of the tapped row.
            for (int i = 0; i < helpItemView.getChildCount(); i++) {
                if (helpItemView.getChildAt(i) instanceof ImageView) {
                    button = (ImageView)helpItemView.getChildAt(i);
                    break;
                }
            }

            if (linearScrollView.getChildAt((paragraphIndex + 1) * 2) instanceof TextView) {
                txtDescription = (TextView)linearScrollView.getChildAt((paragraphIndex + 1) * 2);
            }

            int buttonAngleRotateFrom = 0;
            int buttonAngleRotateTo = 0;

            int descriptionHeightFrom = 0;
            int descriptionHeightTo = 0;

            // A different section always opens (arrow 0 to 90 degrees, height 0 to full); the same
            // section closes if open and reopens if closed.
            if (paragraphIndex != expandedParagraph) {
                buttonAngleRotateFrom = 0;
                buttonAngleRotateTo = 90;

                descriptionHeightFrom = 0;
                descriptionHeightTo = (int)txtDescription.getTag();
            } else {
                if (previousHelpItemExpanded) {
                    buttonAngleRotateFrom = 90;
                    buttonAngleRotateTo = 0;

                    descriptionHeightFrom = (int)txtDescription.getTag();
                    descriptionHeightTo = 0;
                } else {
                    buttonAngleRotateFrom = 0;
                    buttonAngleRotateTo = 90;

                    descriptionHeightFrom = 0;
                    descriptionHeightTo = (int)txtDescription.getTag();
                }
            }

            if (button != null) {
                Animation animation = new RotateAnimation(buttonAngleRotateFrom, buttonAngleRotateTo, GraphicsHelper.pxFromDp(this, 14),
                        GraphicsHelper.pxFromDp(this, 14));
                animation.setDuration(250);
                animation.setFillAfter(true);

                button.setAnimation(animation);
                button.startAnimation(animation);
            }

            if (txtDescription != null) {
                txtDescription.startAnimation(Objects.requireNonNull(graphicsHelper).new ExpandHeightAnimation(txtDescription, descriptionHeightFrom,
                        descriptionHeightTo, 250));
            }

            // Tapping the same section flips the open flag, a new section counts as open, and the
            // tapped index becomes the one checked on the next tap.
            if (expandedParagraph == paragraphIndex) {
                previousHelpItemExpanded = !previousHelpItemExpanded;
            } else {
                previousHelpItemExpanded = true;
            }

            expandedParagraph = paragraphIndex;
        }
    }

}
