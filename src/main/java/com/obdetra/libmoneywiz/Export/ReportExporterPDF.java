/*
 * Renders a custom report into PDF bytes with the pdfjet library. exportCustomReport opens a
 * document over a temporary file in the app data directory, draws an optional chart image and the
 * title on the first page, passes the table objects to renderTableViewWithDataFromCustomReport,
 * and then reads the finished file back into a byte array. Groups, transactions and a closing
 * total are drawn as fixed-height rows, and the running row counter decides both the page and the
 * vertical slot of each row; the statistics report instead fills one page at fixed positions. All
 * drawing goes through drawInRectText and CGContextFillRect onto the shared currentPage field.
 * UIGraphicsBeginPDFPage appends that page to the document and replaces it, so a page is only
 * added once the next one is started. The document, fonts, current page and chart size are fields
 * that each export call overwrites.
 */
package com.obdetra.libmoneywiz.Export;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.Point;
import com.pdfjet.TextFrame;
import com.pdfjet.TextLine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Implements ReportExporter for PDF output. The 736 by 1040 page with 40-unit margins leaves 656
 * units of usable width, which is the value of CELL_WIDTH.
 */
public class ReportExporterPDF extends ReportExporter {
    /**
     * File name, under FSHelper.applicationDataDirectory(), of the PDF that exportCustomReport
     * writes and then reads back. Any earlier copy is deleted first.
     */
    public static final String REPORT_TEMP_PDF_NAME = "reporttemp.pdf";
    /**
     * File name, in the same directory, of the chart picture. exportCustomReport only reads this
     * file and skips the chart when it does not exist.
     */
    public static final String REPORT_TEMP_IMAGE_NAME = "reporttempchart.png";
    private static final float PDF_PAGE_WIDTH = 736;
    private static final float PDF_PAGE_HEIGHT = 1040;
    private static final float PDF_LEFT_PADDING = 40;
    private static final float PDF_TOP_PADDING = 40;
    private static final float PDF_BOTTOM_PADDING = 40;
    private static final float PDF_RIGHT_PADDING = 40;
    /**
     * Height of one table row. Rows sit at whole multiples of it, so a row in slot s has its top
     * at s * 42 + 42.
     */
    private static final float CELL_HEIGHT = 42;
    private static final float CELL_WIDTH = 656;
    /**
     * Height of the box the report title is drawn in, at y 40 on the first page.
     */
    private static final float CHART_TITLE_HEIGHT = 40;
    /**
     * Colours are packed ints from Android's Color and are passed to TextLine.setColor and
     * Box.setColor. The two fade variants carry alpha 170.
     */
    private static final int PDF_MAIN_TEXT_COLOR = Color.argb (255,85,85,85);
    private static final int PDF_SUB_TEXT_COLOR = Color.argb (255,170,170,170);
    private static final int PDF_RED_COLOR = Color.RED;
    private static final int PDF_RED_COLOR_FADE = Color.argb (170,148,21,0);
    private static final int PDF_GREEN_COLOR = Color.argb (255,0,128,0);
    private static final int PDF_GREEN_COLOR_FADE = Color.argb (170,67,143,0);
    private static final int PDF_SEPARATOR_COLOR = Color.argb (255,204,204,204);

    /**
     * Maps a category icon file name, without its .png suffix, to a raw resource id. It also holds
     * the key "image_width", the icon width used for scaling. It is null after the no-argument
     * constructor, and then every icon draw fails inside its try block and is only logged.
     */
    public HashMap<String, Integer> categoriesMapResources;

    /**
     * The document being built. Each exportCustomReport call creates a new one.
     */
    private PDF currentPDFDocument;
    /**
     * Both fonts are Helvetica core fonts. drawInRectText resizes them before every text line, so
     * their size is whatever the last call set.
     */
    private Font normalFont;
    private Font specialFont;
    /**
     * Page that all drawing goes to. It reaches the document only when UIGraphicsBeginPDFPage
     * starts the next page.
     */
    private Page currentPage;
    /**
     * Area reserved for the chart, 656 by 260. The row methods also read its height to work out
     * how many slots the first page leaves free, so it must be set before any row is drawn.
     */
    private Point chartSize;

    public ReportExporterPDF(){
    }

    /**
     * Use this constructor when transaction rows need category icons, because only it fills
     * categoriesMapResources.
     */
    public ReportExporterPDF(HashMap <String, Integer> catMap){
        categoriesMapResources = catMap;
    }

    @Override
    public String exportMimeType() { return "application/pdf"; }

    @Override
    public String exportFileExt() { return "pdf"; }

    /**
     * Builds the whole PDF and returns its bytes, or null if any step outside the inner try blocks
     * throws. chartView is not read; the chart comes from REPORT_TEMP_IMAGE_NAME on disk, and
     * aTableObjectsArray supplies the rows in display order.
     */
    @Override
    public byte[] exportCustomReport(final CustomReport report, Object chartView, List<Object> aTableObjectsArray) {
        try {
            byte[] res = null;
            boolean isBudgetsWarningDisplayed = false;
            boolean isCategoriesWarningDisplayed = false;
            boolean isPayeesWarningDisplayed = false;
            // All three flags start false and never change, so isWarningDisplayed is false and
            // only the report type decides whether a chart is drawn.
            boolean isWarningDisplayed = isBudgetsWarningDisplayed || isCategoriesWarningDisplayed || isPayeesWarningDisplayed;

            // Must be set before any row is rendered, since every row method derives its
            // first-page offset from this height.
            chartSize = new Point(CELL_WIDTH,  260);

            String tempFileName = new StringBuilder().append(String.valueOf(FSHelper.applicationDataDirectory())).append("/").append(REPORT_TEMP_PDF_NAME).toString();

            // delete() returns false when no earlier file existed; the result is only logged and
            // does not stop the export.
            boolean wasDeleted = new File(tempFileName).delete();

            Log.e("export", "was deleted: " + wasDeleted);

            // The document writes straight into the temp file. Nothing can be read back until
            // close() has finished the document.
            currentPDFDocument = new PDF(new BufferedOutputStream(new FileOutputStream(tempFileName)));
            currentPDFDocument.setTitle("Report");
            currentPDFDocument.setSubject("Report");
            currentPDFDocument.setAuthor("ObdeTra");

            // pdfjet 5.75 reads only its own .stream font format, not the TrueType assets: the text is drawn in Helvetica.
            normalFont = new Font(currentPDFDocument, CoreFont.HELVETICA);
            specialFont = new Font(currentPDFDocument, CoreFont.HELVETICA);

            // Clearing currentPage first means the following UIGraphicsBeginPDFPage call only
            // creates the first page. Without it, a page left over from an earlier export on this
            // instance would be appended.
            currentPage = null;
            UIGraphicsBeginPDFPage();

            //start drawing
            // report type 9 is the statistics report, which has no chart
            if (!isWarningDisplayed && (report.getPredefinedReportType().intValue() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics)){
                // Same directory as the temp PDF. If the file is missing, the chart area on the
                // first page stays blank.
                String chartFilePath = new StringBuilder().append(FSHelper.applicationDataDirectory()).append("/").append(REPORT_TEMP_IMAGE_NAME).toString();
                File chartImage = new File(chartFilePath);
                if(chartImage.exists()) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // inJustDecodeBounds makes decodeFile fill only options.outWidth and
                        // options.outHeight, without loading pixels. Those two sizes drive the
                        // scaling below.
                        BitmapFactory.decodeFile(chartFilePath, options);

                        InputStream iconStream = new FileInputStream(chartFilePath);
                        Image iconImage = new Image(currentPDFDocument, iconStream, 1);
                        // This position is replaced at the next setLocation, once the scaled width
                        // is known.
                        iconImage.setLocation(PDF_LEFT_PADDING, 60);

                        // The chart is scaled to a height of 260 and centred across the full page
                        // width. For example, a 1000 by 520 picture gives a factor of 0.5, a width
                        // of 500, and x = (736 - 500) / 2 = 118.
                        float scaleFactorY = chartSize.getY() / (options.outHeight * 1.0f);
                        float newDimensionWidth = (PDF_PAGE_WIDTH - options.outWidth * scaleFactorY) / 2;

                        iconImage.setLocation(newDimensionWidth, 60);
                        iconImage.scaleBy(scaleFactorY);
                        // Drawn at y 60, a 260-high chart spans 60 to 320: under the title box and
                        // above the first table row, whose top is at 336.
                        iconImage.drawOn(currentPage);
                        iconStream.close();
                    } catch (Exception ex) {
                        // A failed chart is only logged; the title and the table are still drawn.
                        Log.e("PDF", "draw chart image", ex);
                    }
                }
            }

            // The title box takes the full cell width at the top margin. The chart, if any, is
            // drawn before it on the same page.
            drawInRectText(report.getTitleName(), 26, new RectF(PDF_LEFT_PADDING, PDF_TOP_PADDING, CELL_WIDTH, CHART_TITLE_HEIGHT), 1048576, PDF_MAIN_TEXT_COLOR);

            // May start further pages through the row methods, so currentPage can differ from the
            // first page after this call.
            renderTableViewWithDataFromCustomReport(report, aTableObjectsArray);

            // Starting one more page is what appends the last drawn page to the document. The
            // empty page this creates is never added.
            UIGraphicsBeginPDFPage();
            //end drawing
            currentPDFDocument.close();

            File tmpFile = new File(tempFileName);
            // Read only after close(), so the bytes are the finished document.
            res = FileUtils.readFileToByteArray(tmpFile);

            return res;
        }
        catch (Exception e){
            // Any failure ends in a null return. A partly written temp file is left in place until
            // the next export deletes it.
            Log.e("PDF", "exportCustomReport", e);
        }
        return null;
    }

    /**
     * Turns the prepared table objects into rows. The statistics report has its own fixed layout.
     * Otherwise each TransactionsGroup or TransactionDTO takes the next row, and a String only
     * counts when it is the last element, where it becomes the total row.
     */
    private void renderTableViewWithDataFromCustomReport(final CustomReport report,
                                                         List<Object> aTableObjectsArray){

        if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
            // For the statistics report, the root group's object must be a StatisticsReportDTO,
            // and aTableObjectsArray is not read at all.
            StatisticsReportDTO statReport = (StatisticsReportDTO)report.transactionsRootGroup.getGroupObject();
            renderTableViewFromStatisticsReportDTO(statReport);
            return;
        }

        // The user's minus-sign setting is passed to every group value string below.
        boolean showAmountSign = report.getUser().getAppSettings().getShowMinusSignForNegative();

        // number of rows drawn so far
        int count = 0;

        for (int i=0;i<aTableObjectsArray.size(); i++) {
            Object object = aTableObjectsArray.get(i);

            // This is summary information
            if (object instanceof TransactionsGroup ) {
                TransactionsGroup group = (TransactionsGroup) object;
                // cell style 2: incomes and expenses shown side by side
                if (group.getGroupTableViewCellStyle() == 2) {
                    // Incomes use the faded green and expenses the faded red. Both go to
                    // renderTableViewRowType5RowNum, which draws them in two boxes on the same
                    // row.
                    int rTextColor = PDF_RED_COLOR_FADE;
                    int lTextColor = PDF_GREEN_COLOR_FADE;

                    String incomesStr = group.incomesStringFromGroupValuesArray(showAmountSign);
                    String expensesStr = group.expensesStringFromGroupValuesArray(showAmountSign);
                    renderTableViewRowType5RowNum(count, group.getGroupName(), incomesStr, lTextColor, expensesStr, rTextColor);
                }
                else{
                    // Other group styles get a legend square in the group colour, the group name,
                    // and all group values as one string.
                    renderTableViewRowType2RowNum(count, group.getGroupColor(), group.getGroupName(), group.stringFromGroupValuesArray(showAmountSign));
                }
                // Every drawn row advances count. The row methods turn count into a page break and
                // a vertical slot, so a row that is skipped must not advance it.
                count++;
                continue;
            }

            // This is single transaction
            if (object instanceof TransactionDTO){

                TransactionDTO tr = (TransactionDTO) object;
                // The setting is read from the report's user here. The called method then checks
                // the shared manager's user setting again and falls back to the plain row when
                // that one is off.
                boolean showRunningBallance = report.getUser().getAppSettings().getShowRunningBalance();

                if(showRunningBallance) {
                    renderTableViewRowType1RowNumWithRunningBallance(count, tr.getMainCategoryImageFileName(), reportDTOTransactionDescString(tr),
                            DateHelper.stringValue(tr.getDate()), tr.getAmount(), tr.getAccountCurrencyName(), tr.getAccountBalanceAfter());
                }
                else {
                    renderTableViewRowType1RowNum(count, tr.getMainCategoryImageFileName(), reportDTOTransactionDescString(tr),
                              DateHelper.stringValue(tr.getDate()), tr.getAmount(), tr.getAccountCurrencyName());
                }
                count++;
                continue;
            }

            // Total Label
            if (object instanceof String) {
                // Only a String in the last position draws the total. Strings elsewhere are
                // skipped and do not advance count.
                if (i == aTableObjectsArray.size() - 1) {

                    boolean displaySign = false;
                    Double amount =  report.transactionsRootGroup.getGroupAmount();

                    // With chart type 4 the signed total is kept, and the sign is shown according
                    // to the minus-sign setting. For every other chart type the absolute value is
                    // shown without a sign, so a total of -250 prints as 250.
                    if (report.getChartType().intValue() == 4){
                        displaySign = report.getUser().getAppSettings().getShowMinusSignForNegative();
                    }
                    else{
                        amount = NumberHelper.doubleNumber(Math.abs(amount.doubleValue()));
                    }

                    String amountStr = NumberFormatHelper.stringFromCurrencyNumber(amount,
                                report.currencyName, displaySign, displaySign);

                    // The total row passes a null colour, so it has no legend square, and the
                    // currency name is appended after the amount.
                    renderTableViewRowType2RowNum(count, null, AppDelegate.getContext().getResources().getString(R.string.LBL_TOTAL), new StringBuilder().append(amountStr).append(" ").append(report.currencyName).toString());
                    count++;
                }
            }
        }
    }

    private String reportDTOTransactionDescString(TransactionDTO transaction){
        return Transaction.tableViewCellDescriptionString(transaction);
    }

    /**
     * Draws one transaction row: the category icon, the description with the date under it, and
     * the amount coloured by its sign. A 1-unit separator runs along the bottom of the row.
     */
    private void renderTableViewRowType1RowNum(int rowNum, String iconFileName, String text, String subText, Double amount, String currencyName){
        float iconPadding = 10;
        // Evaluates to 42, so text starts at x 82, just right of the 22-unit icon placed at x 50.
        float textPadding = iconPadding * 2 + CELL_HEIGHT - 2 * iconPadding;
        float rightPadding = 5;
        int cellsPerPage = 22;
        // With the 260-high chart: 260 / 42 = 6.19, and (int)(22 - 6.19) = 15. That leaves 7 slots
        // at the top of the first page for the title and chart.
        int skipRows = (int)(cellsPerPage - chartSize.getY() / CELL_HEIGHT);

        // The slot index is (7 + rowNum) % 22. Rows 0 to 14 fill slots 7 to 21 of the first page,
        // and row 15 reaches slot 0 and starts a new page. After that, a new page begins every 22
        // rows (37, 59, and so on).
        if ((cellsPerPage - skipRows + rowNum) % cellsPerPage == 0)
            UIGraphicsBeginPDFPage();

        // Row 0 lands at 7 * 42 + 42 = 336. The last slot, 21, lands at 924 and ends at 966,
        // inside the 1040 page.
        float rowY = ((cellsPerPage - skipRows + rowNum) % cellsPerPage) * CELL_HEIGHT + CELL_HEIGHT;

        // A missing or empty icon name falls back to this fixed icon file.
        if (null == iconFileName || iconFileName.isEmpty())
            iconFileName = "category_icon_077.png";

        // Map keys carry no .png suffix, so the suffix is stripped before the lookup.
        iconFileName = iconFileName.replace(".png", "");
        try {
            // If the name is not in the map, or the map is null, unboxing the missing id throws.
            // The catch below logs it and the row is drawn without an icon.
            InputStream iconStream = AppDelegate.getContext().getResources().openRawResource(categoriesMapResources.get(iconFileName));
            Image iconImage = new Image(currentPDFDocument, iconStream, 1);
            iconImage.setLocation(PDF_LEFT_PADDING + iconPadding, rowY + iconPadding);
            // Scales the icon to CELL_HEIGHT - 20 = 22 units wide. For example, an image_width of
            // 88 gives a factor of 0.25.
            double scaleFactor = (CELL_HEIGHT - 2 * iconPadding) / categoriesMapResources.get("image_width").doubleValue();
            iconImage.scaleBy(scaleFactor);

            iconImage.drawOn(currentPage);
            iconStream.close();
        }
        catch (Exception e){
            Log.e("PDF", "renderTableViewRowType1RowNum", e);
        }

        // The description fills the top half of the row and the date the lower half. Both boxes
        // are 456 wide, so long text is cut with an ellipsis by drawInRectText.
        drawInRectText(text, 18, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 1,  CELL_WIDTH - 200, 22), 0, PDF_MAIN_TEXT_COLOR);

        drawInRectText(subText, 13, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 22,  CELL_WIDTH - 200, 28), 0, PDF_SUB_TEXT_COLOR);

        // Zero counts as non-negative and is drawn green.
        int amountColor = (amount < 0 ? PDF_RED_COLOR : PDF_GREEN_COLOR);

        // The formatted amount is followed by the currency sign from the shared manager.
        String amountText = new StringBuilder().append(NumberFormatHelper.formatTransactionCellAmount(amount, currencyName))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyName)).toString();

        // The box starts at x 240 and is 451 wide, so it ends at 691, 5 units inside the right
        // edge of the cell at 696.
        drawInRectText(amountText, 20, new RectF(PDF_LEFT_PADDING + 200, rowY + 10,  CELL_WIDTH - 200 - rightPadding, 22), 2097152, amountColor);

        // The separator is the last unit of the row's height, so consecutive rows never overlap.
        CGContextFillRect(currentPage, new RectF(PDF_LEFT_PADDING, rowY + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
    }

    /**
     * Same row as renderTableViewRowType1RowNum, plus the account balance after the transaction in
     * a second amount column.
     */
    private void renderTableViewRowType1RowNumWithRunningBallance(int rowNum, String iconFileName, String text,
                                                                 String subText, Double amount, String currencyName, Double bal){
        // Uses the shared manager's user rather than the report's user. When this setting is off,
        // the plain row is drawn and bal is ignored.
        if (!ObdeTraManager.sharedManager().getUser().getAppSettings().getShowRunningBalance()) {
            renderTableViewRowType1RowNum(rowNum, iconFileName, text, subText, amount, currencyName);
        }
        else{
                // The layout and slot arithmetic repeat renderTableViewRowType1RowNum exactly, so
                // both kinds of row line up on the same 42-unit grid.
                float iconPadding = 10;
                float textPadding = iconPadding * 2 + CELL_HEIGHT - 2 * iconPadding;
                float rightPadding = 5;
                int cellsPerPage = 22;
                int skipRows = (int)(cellsPerPage - chartSize.getY() / CELL_HEIGHT);

                if ((cellsPerPage - skipRows + rowNum) % cellsPerPage == 0)
                    UIGraphicsBeginPDFPage();

                float rowY = ((cellsPerPage - skipRows + rowNum) % cellsPerPage) * CELL_HEIGHT + CELL_HEIGHT;

                if (null == iconFileName || iconFileName.isEmpty())
                    iconFileName = "category_icon_077.png";

                iconFileName = iconFileName.replace(".png", "");
                try {
                    InputStream iconStream = AppDelegate.getContext().getResources().openRawResource(categoriesMapResources.get(iconFileName));
                    Image iconImage = new Image(currentPDFDocument, iconStream, 1);
                    iconImage.setLocation(PDF_LEFT_PADDING + iconPadding, rowY + iconPadding);
                    double scaleFactor = (CELL_HEIGHT - 2 * iconPadding) / categoriesMapResources.get("image_width").doubleValue();
                    iconImage.scaleBy(scaleFactor);

                    iconImage.drawOn(currentPage);
                    iconStream.close();
                }
                catch (Exception e){
                    Log.e("PDF", "renderTableViewRowType1RowNum", e);
                }

                drawInRectText(text, 18, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 1,  CELL_WIDTH - 200, 22), 0, PDF_MAIN_TEXT_COLOR);

                drawInRectText(subText, 13, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 22,  CELL_WIDTH - 200, 28), 0, PDF_SUB_TEXT_COLOR);

                int amountColor = (amount < 0 ? PDF_RED_COLOR : PDF_GREEN_COLOR);

                String amountText = new StringBuilder().append(NumberFormatHelper.formatTransactionCellAmount(amount, currencyName))
                        .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencyName)).toString();

                // The balance shows no currency sign, unlike the amount.
                String balText = NumberFormatHelper.formatTransactionCellAmount(bal, currencyName);

                // The minus is prepended only when the setting is off and the balance is negative.
                if (!ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative() && bal < 0)
                    balText = "-" + balText;

                // The amount box is 150 units narrower than the balance box, so the two share a
                // left edge and the amount ends 150 units before the balance. Both use the colour
                // taken from the transaction amount's sign.
                drawInRectText(amountText, 20, new RectF(PDF_LEFT_PADDING + 200, rowY + 10,  CELL_WIDTH - 200 - rightPadding - 150, 22), 2097152, amountColor);
                drawInRectText(balText, 20, new RectF(PDF_LEFT_PADDING + 200, rowY + 10,  CELL_WIDTH - 200 - rightPadding, 22), 2097152, amountColor);

                CGContextFillRect(currentPage, new RectF(PDF_LEFT_PADDING, rowY + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
        }
    }

    /**
     * Draws a summary row: an optional legend square, a label, and a single amount string. It uses
     * the same slot and page-break arithmetic as the transaction rows.
     */
    private void renderTableViewRowType2RowNum(int rowNum, Integer legendaColor, String text, String amountText){
        float iconPadding = 10;
        float textPadding = iconPadding * 2 + CELL_HEIGHT - 2 * iconPadding;
        float rightPadding = 5;
        int cellsPerPage = 22;
        int skipRows = (int)(cellsPerPage - chartSize.getY() / CELL_HEIGHT);

        if ((cellsPerPage - skipRows + rowNum) % cellsPerPage == 0)
            UIGraphicsBeginPDFPage();

        float rowY = ((cellsPerPage - skipRows + rowNum) % cellsPerPage) * CELL_HEIGHT + CELL_HEIGHT;

        // The square is 22 by 22, in the icon position. A null colour leaves that spot empty, as
        // for the total row.
        if (null != legendaColor)
            CGContextFillRect(currentPage, new RectF(PDF_LEFT_PADDING + iconPadding, rowY + iconPadding, CELL_HEIGHT - 2 * iconPadding, CELL_HEIGHT - 2 * iconPadding), legendaColor);

        drawInRectText(text, 18, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 9,  CELL_WIDTH - 200, 30), 0, PDF_MAIN_TEXT_COLOR);

        // Same box as the transaction amount, so group and transaction amounts line up in one
        // column.
        drawInRectText(amountText, 20, new RectF(PDF_LEFT_PADDING + 200, rowY + 9,  CELL_WIDTH - 200 - rightPadding, 22), 2097152, PDF_MAIN_TEXT_COLOR);

        CGContextFillRect(currentPage, new RectF(PDF_LEFT_PADDING, rowY + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
    }

    /**
     * Draws a titled block at an absolute y, not at a row slot: one title line, then one line per
     * sub entry, each 20 units lower than the last. It never starts a page.
     */
    private void renderTableViewRowType3RowTitle(String title, List<String> subTextsArray, List<String> subValuesArray, float posY){
        float textPadding = 10;

        float rowY = posY;

        drawInRectText(title, 21, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 9,  CELL_WIDTH, 36), 0, PDF_MAIN_TEXT_COLOR);

        float subTextYOffs = 30;

        // subValuesArray is read at the same index as subTextsArray, so it needs at least as many
        // entries.
        for (int i = 0; i < subTextsArray.size(); i++){
            String subText = subTextsArray.get(i);
            String subValue = subValuesArray.get(i);

            drawInRectText(subText, 16, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 9 + subTextYOffs,  CELL_WIDTH - 2 * textPadding, 26), 0, PDF_MAIN_TEXT_COLOR);
            // Label and value share one box but use different alignment codes, so both appear on
            // the same line.
            drawInRectText(subValue, 16, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 9 + subTextYOffs,  CELL_WIDTH - 2 * textPadding, 26), 2097152, PDF_MAIN_TEXT_COLOR);

            // After n entries subTextYOffs is 30 + 20n. For example, 4 entries give 110.
            subTextYOffs += 20;
        }

        // The separator sits 16 below the last offset. For a block at 65 with 4 entries, that is
        // 65 + 110 + 16 = 191.
        CGContextFillRect(currentPage, new RectF(PDF_LEFT_PADDING, rowY + subTextYOffs + 16, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
    }

    /**
     * Draws a single-value block at an absolute y: a title with a value beside it and a smaller
     * second line under the value.
     */
    private void renderTableViewRowType4RowTitle(String title, String valueText, String subValueText, float posY){
        float textPadding = 10;

        float rowY = posY;

        drawInRectText(title, 21, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 11,  CELL_WIDTH - 2 * textPadding, 36), 0, PDF_MAIN_TEXT_COLOR);

        drawInRectText(valueText, 18, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 9,  CELL_WIDTH - 2 * textPadding, 26), 2097152, PDF_MAIN_TEXT_COLOR);

        drawInRectText(subValueText, 14, new RectF(PDF_LEFT_PADDING + textPadding + 0, rowY + 29,  CELL_WIDTH - 2 * textPadding, 24), 2097152, PDF_MAIN_TEXT_COLOR);

        // The separator is at rowY + 52, which matches the 52-unit spacing of the net worth blocks
        // at 737, 789 and 841.
        CGContextFillRect(currentPage, new RectF(PDF_LEFT_PADDING, rowY + CELL_HEIGHT + 10, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
    }

    /**
     * Draws a group row with a label and two coloured values, such as incomes and expenses. Null
     * colours fall back to the main text colour.
     */
    private void renderTableViewRowType5RowNum(int rowNum, String text, String ltext, Integer lTextColor, String rtext, Integer rtextColor){
        float rightPadding = 5;
        int cellsPerPage = 22;
        int skipRows = (int)(cellsPerPage - chartSize.getY() / CELL_HEIGHT);

        if ((cellsPerPage - skipRows + rowNum) % cellsPerPage == 0)
            UIGraphicsBeginPDFPage();

        float rowY = ((cellsPerPage - skipRows + rowNum) % cellsPerPage) * CELL_HEIGHT + CELL_HEIGHT;

        // There is no icon or legend column here, so the label starts right at the left margin.
        drawInRectText(text, 18, new RectF(PDF_LEFT_PADDING, rowY + 9,  CELL_WIDTH - 200, 30), 0, PDF_MAIN_TEXT_COLOR);

        if (lTextColor == null)
            lTextColor = PDF_MAIN_TEXT_COLOR;

        if (rtextColor == null)
            rtextColor = PDF_MAIN_TEXT_COLOR;


        // The left value's box starts at x 240 and is 251 wide, 200 narrower than the right
        // value's box. This keeps the two values apart on the same line.
        drawInRectText(ltext, 20, new RectF(PDF_LEFT_PADDING + 200, rowY + 9,  CELL_WIDTH - 400 - rightPadding, 22), 2097152, lTextColor);
        drawInRectText(rtext, 20, new RectF(PDF_LEFT_PADDING + 200, rowY + 9,  CELL_WIDTH - 200 - rightPadding, 22), 2097152, rtextColor);

        CGContextFillRect(currentPage, new RectF(PDF_LEFT_PADDING, rowY + CELL_HEIGHT - 1, CELL_WIDTH, 1), PDF_SEPARATOR_COLOR);
    }

    /**
     * Fills the first page with fixed-position blocks for expenses, incomes, top categories and
     * payees, net worth, and transaction counts. None of these calls start a page, so everything
     * lands on whatever page is current.
     */
    private void renderTableViewFromStatisticsReportDTO(StatisticsReportDTO report){
        List<String> subTexts = new ArrayList<String>();
        List<String> subValues = new ArrayList<String>();

        String valueStr = null;

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG));
        // Averages and totals are formatted as absolute values, then followed by the currency
        // sign. Expenses use the expenses currency and incomes their own.
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getExpensesDailyAvarage()), report.getExpensesCurrencyName()))
                        .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getExpensesCurrencyName())).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG));
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getExpensesMonthlyAvarage()), report.getExpensesCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getExpensesCurrencyName())).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG));
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getExpensesYearlyAvarage()), report.getExpensesCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getExpensesCurrencyName())).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_ALL_TIMES));
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getExpensesAllTimeTotal()), report.getExpensesCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getExpensesCurrencyName())).toString());

        // The expense block starts at y 65, just under the 40-unit title box, since this report
        // type draws no chart.
        renderTableViewRowType3RowTitle(AppDelegate.getContext().getResources().getString(R.string.BTN_EXPENSES), subTexts, subValues, 65);

        subTexts = new ArrayList<String>();
        subValues = new ArrayList<String>();

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_DAILY_AVG));
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getIncomesDailyAvarage()), report.getIncomesCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getIncomesCurrencyName())).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHLY_AVG));
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getIncomesMonthlyAvarage()), report.getIncomesCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getIncomesCurrencyName())).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_YEARLY_AVG));
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getIncomesYearlyAvarage()), report.getIncomesCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getIncomesCurrencyName())).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_ALL_TIMES));
        subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getIncomesAllTimeTotal()), report.getIncomesCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getIncomesCurrencyName())).toString());

        renderTableViewRowType3RowTitle(AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES), subTexts, subValues, 187);


        ///////////// Highest Expenses categories
        subTexts = new ArrayList<String>();
        subValues = new ArrayList<String>();

        String name;
        Double amount;
        Double percent;

        // Always produces five lines. Places past the end of the name list are padded with the N/A
        // label, so the block height stays fixed.
        for (int i=0; i<5; i++){
            if (i < report.getTopExpenseCategoriesNamesArray().size()) {
                name = report.getTopExpenseCategoriesNamesArray().get(i);
                amount = report.getTopExpenseCategoriesAmountsArray().get(i);
                percent = report.getTopExpenseCategoriesPercentsArray().get(i);

                subTexts.add(name);
                // Shown as "amount sign/percent%". The percent also goes through the currency
                // formatter.
                subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(amount, report.getTopExpenseCategoriesCurrencyName()))
                                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getTopExpenseCategoriesCurrencyName())).append("/").append(NumberFormatHelper.stringFromCurrencyNumberAbs(percent, report.getTopExpenseCategoriesCurrencyName())).append("%").toString());
            }
            else{
                subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
                subValues.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            }
        }

        renderTableViewRowType3RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_CATEGORIES), subTexts, subValues, 309);

        ///////////// Highest Expenses payees
        subTexts = new ArrayList<String>();
        subValues = new ArrayList<String>();

        for (int i=0; i<5; i++){
            if (i < report.getTopExpensePayeesNamesArray().size()) {
                name = report.getTopExpensePayeesNamesArray().get(i);
                amount = report.getTopExpensePayeesAmountsArray().get(i);
                percent = report.getTopExpensePayeesPercentsArray().get(i);

                subTexts.add(name);
                subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(amount, report.getTopExpensePayeesCurrencyName()))
                                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getTopExpensePayeesCurrencyName())).append("/").append(NumberFormatHelper.stringFromCurrencyNumberAbs(percent, report.getTopExpensePayeesCurrencyName())).append("%").toString());
            }
            else{
                subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
                subValues.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            }
        }
        renderTableViewRowType3RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_5_EXPENSE_PAYEES), subTexts, subValues, 451);


        ///////////////////// Top Income Categories
        subTexts = new ArrayList<String>();
        subValues = new ArrayList<String>();

        // Only the first entry is shown. A null or empty list gives a single N/A line, so this
        // block always has exactly one entry.
        if (report.getTopIncomeCategoriesNamesArray() != null && report.getTopIncomeCategoriesNamesArray().size() > 0) {
            name = report.getTopIncomeCategoriesNamesArray().get(0);
            amount = report.getTopIncomeCategoriesAmountsArray().get(0);
            percent = report.getTopIncomeCategoriesPercentsArray().get(0);

            subTexts.add(name);
            subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(amount, report.getTopIncomeCategoriesCurrencyName()))
                            .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getTopIncomeCategoriesCurrencyName())).append("/").append(NumberFormatHelper.stringFromCurrencyNumberAbs(percent, report.getTopIncomeCategoriesCurrencyName())).append("%").toString());
        }
        else{
            subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            subValues.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
        }

        // Its one entry ends at 603 + 50 + 16 = 669, just above the payee block at 670.
        renderTableViewRowType3RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_CATEGORIES), subTexts, subValues, 603);

        ///////////////////// Top Income Payee
        subTexts = new ArrayList<String>();
        subValues = new ArrayList<String>();

        if (report.getTopIncomePayeeNamesArray() != null && report.getTopIncomePayeeNamesArray().size() > 0) {
            name = report.getTopIncomePayeeNamesArray().get(0);
            amount = report.getTopIncomePayeeAmountsArray().get(0);
            percent = report.getTopIncomePayeePercentsArray().get(0);

            subTexts.add(name);
            subValues.add(new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(amount, report.getTopIncomePayeeCurrencyName()))
                            .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getTopIncomePayeeCurrencyName())).append("/").append(NumberFormatHelper.stringFromCurrencyNumberAbs(percent, report.getTopIncomePayeeCurrencyName())).append("%").toString());
        }
        else{
            subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
            subValues.add(AppDelegate.getContext().getResources().getString(R.string.LBL_NA));
        }

        renderTableViewRowType3RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TOP_INCOME_PAYEE), subTexts, subValues, 670);

        //////////// NETWORTH

        valueStr = new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getCurrentNetWorthAmount()), report.getNetWorthCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getNetWorthCurrencyName())).toString();

        // The date under each net worth value comes from DateHelper.stringDateValue.
        renderTableViewRowType4RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_CURRENT), valueStr, DateHelper.stringDateValue(report.getCurrentNetWorthDate()), 737);

        valueStr = new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getHigestNetWorthAmount()), report.getNetWorthCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getNetWorthCurrencyName())).toString();

        renderTableViewRowType4RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_HIGHEST), valueStr, DateHelper.stringDateValue(report.getHigestNetWorthDate()), 789);

        valueStr = new StringBuilder().append(NumberFormatHelper.stringFromCurrencyNumberAbs(NumberHelper.doubleNumber(report.getLowestNetWorthAmount()), report.getNetWorthCurrencyName()))
                .append(" ").append(ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.getNetWorthCurrencyName())).toString();

        renderTableViewRowType4RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_NETWORTH_LOWEST), valueStr, DateHelper.stringDateValue(report.getLowestNetWorthDate()), 841);

        ///////////////  Transactions Count
        subTexts = new ArrayList<String>();
        subValues = new ArrayList<String>();

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TRANSACTIONS_EXPENSES_COUNT));
        // Counts are turned into text by StringBuilder.append, with no number formatting.
        subValues.add(new StringBuilder().append(report.getTotalExpenseTransactionsCount()).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.BTN_INCOMES));
        subValues.add(new StringBuilder().append(report.getTotalIncomeTransactionsCount()).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_ACTIONSHEET_TRANS4));
        subValues.add(new StringBuilder().append(report.getTotalReconcileTransactionsCount()).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_FILTER_TYPE3));
        subValues.add(new StringBuilder().append(report.getTotalTransferTransactionsCount()).toString());

        subTexts.add(AppDelegate.getContext().getResources().getString(R.string.LBL_REFUND));
        subValues.add(new StringBuilder().append(report.getTotalRefundTransactionsCount()).toString());

        // Five entries end the separator at 894 + 130 + 16 = 1040, exactly the page height.
        renderTableViewRowType3RowTitle(AppDelegate.getContext().getResources().getString(R.string.LBL_REPORT_STAT_TRANSACTIONS_COUNT), subTexts, subValues, 894);

    }

    // rect.right is used as the width and rect.bottom as the height
    private void drawInRectText(String txt, float fontSize, RectF rect, int alignment, int strokeColor){
        // Draws one line of text in a TextFrame at rect.left and rect.top, first cutting it to the
        // box width. The alignment int goes straight to Paragraph.setAlignment. Any drawing error
        // is logged, and that text is left out.
        try {

            // Both fonts are resized on every call, so callers can mix sizes freely; the size
            // lasts only until the next call.
            normalFont.setSize(fontSize);
            specialFont.setSize(fontSize);

            // No fallback font: pdfjet's core Helvetica has no glyph map, so with a fallback both
            // stringWidth and drawOn throw.
            TextLine text = new TextLine(normalFont, truncateString(normalFont, null, txt, (int)rect.right));
            // The text is cut at (int)rect.right, the box width, before this colour is applied.
            text.setColor(strokeColor);

            Paragraph par = new Paragraph();
            par.add(text);
            par.setAlignment(alignment);

            // The frame takes the width and height from rect.right and rect.bottom, so the whole
            // paragraph is clipped to that box.
            TextFrame tc = new TextFrame(new java.util.ArrayList<Paragraph>(java.util.Collections.singletonList(par)));
            tc.setWidth(rect.right);
            tc.setHeight(rect.bottom);
            tc.setLocation(rect.left, rect.top);
            tc.drawOn(currentPage);
        }
        catch (Exception e){
            Log.e("PDF", "drawInRectText", e);
        }
    }

    /**
     * Returns text unchanged if it fits lineWidth when measured with mainFont. Otherwise it
     * returns the longest prefix that fits, minus three characters, plus "...". A null text gives
     * an empty string.
     */
    private String truncateString(Font mainFont, Font fallbackFont, String text, int lineWidth){
        if (text != null) {
            StringBuffer buf = new StringBuffer();
            final String original = text;

            for (int i = 0; i < text.length(); i++) {
                // Characters are added one at a time and the width is measured after each, so the
                // cut lands on the first character that overflows.
                String ch = text.substring(i, i + 1);
                buf.append(ch);
                // Measured with the fallback font as well when there is one (null measures with
                // mainFont alone).
                if (mainFont.stringWidth(fallbackFont, buf.toString()) > lineWidth) {
                    String result = buf.toString();
                    // For example, if a description first exceeds the width at its 15th character,
                    // the first 12 characters plus "..." are returned.
                    result = result.substring(0, result.length() - 3);
                    return new StringBuilder().append(result).append("...").toString();
                }
            }

            return original;
        }
        return "";
    }

    /**
     * Ends the current page, if any, by adding it to the document, then makes a new 736 by 1040
     * page that becomes the drawing target. Errors are only logged, leaving currentPage unchanged.
     */
    private void UIGraphicsBeginPDFPage(){
        try {
            if (currentPage != null)
                currentPDFDocument.addPage(currentPage);

            // Created with false so it is not attached yet. It is added only by the next call to
            // this method, which is why exportCustomReport calls it once more before closing.
            currentPage = new Page(currentPDFDocument, new float[]{PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT}, false);
        }
        catch (Exception e){
            Log.e("PDF", "UIGraphicsBeginPDFPage", e);
        }
    }

    // rect.right is used as the width and rect.bottom as the height
    private void CGContextFillRect(Page page, RectF rect, int backgroundColor){
        // Fills a solid box with left, top, width and height taken from the RectF. The rows use it
        // for separators and legend squares, and errors are only logged.
        try {
            Box box = new Box(rect.left, rect.top, rect.right, rect.bottom);
            box.setColor(backgroundColor);
            box.setFillShape(true);
            box.drawOn(page);
        }
        catch (Exception e){
            Log.e("PDF", "CGContextFillRect", e);
        }
    }
}
